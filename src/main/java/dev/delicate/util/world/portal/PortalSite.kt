package dev.delicate.util.world.portal

import dev.delicate.util.anticheat.AntiCheatConfig
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.tags.BlockTags
import net.minecraft.tags.FluidTags
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Scores candidate portal positions. [Double.NaN] means a hard reject; it is
 * not just a high score.
 *
 * A hard reject happens when a frame or interior block is outside the world
 * or unloaded, when the frame would overlap the player, when liquid fills or
 * would flow into the interior, or when something in the way cannot be dug.
 * The first reject records its reason in the caller's buffer.
 */
object PortalSite {
    /**
     * Unused by the code here.
     */
    private const val STAND_PROBE = 0.5

    /** How far the player's box shrinks before looking for portal blocks in it. */
    private const val INSIDE_MARGIN = 0.00001

    /** What putting a frame block into a replaceable space costs. */
    private const val PLACE_COST = 1.0

    /** Obsidian already standing in a frame space lowers the cost. */
    private const val OBSIDIAN_BONUS = -0.5

    /**
     * A dig costs 1 plus hardness over 10, with hardness capped at 50. Stone at 1.5 costs 1.15,
     * and obsidian at 50 costs 6.
     */
    private const val DIG_COST = 1.0
    private const val MAX_HARDNESS = 50.0f
    private const val HARDNESS_SCALE = 10.0f
    /**
     * Added once per dug block when any of its six neighbours holds lava.
     */
    private const val LAVA_COST = 8.0
    /**
     * Added for each frame or interior block outside the player's interaction range.
     */
    private const val FAR_COST = 3.0

    /** Added for each bottom-row frame block with a replaceable block under it. */
    private const val FLOAT_COST = 2.0

    /**
     * Added for each block the top support sits above the player's eyes when
     * strict direction is on.
     */
    private const val CLIMB_COST = 3.0
    /**
     * Per block the candidate shifts forwards or back. A shift of df=1, s=-1, dy=0 adds 1 + 0.75 =
     * 1.75.
     */
    private const val FORWARD_COST = 1.0

    /** Sliding sideways costs less than sliding nearer or farther. */
    private const val SIDE_COST = 0.75

    /** Moving the frame up or down costs the most. */
    private const val RISE_COST = 2.0

    /**
     * Ties keep the earlier candidate, so these orders decide which spot wins an equal score. With
     * findSpot this gives 4 x 5 x 5 = 100 candidates.
     */
    private val SEARCH_FORWARD = intArrayOf(0, 1, -1, 2)
    private val SEARCH_SIDE = intArrayOf(0, -1, 1, -2, 2)

    /** Drop before rise. */
    private val SEARCH_RISE = intArrayOf(0, -1, 1, -2, 2)
    /**
     * With findSpot off, only the unshifted candidate is scored.
     */
    private val ONLY_HERE = intArrayOf(0)

    /**
     * @param width      Interior columns.
     * @param height     Interior rows.
     * @param corners    Passed on to [PortalPlan].
     * @param flush      Whether the frame sits one block lower, sunk into the floor.
     * @param distance   Blocks ahead of the player's feet.
     * @param findSpot   Whether the distance is a target rather than a requirement.
     * @param clear      Whether blocks in the way may be dug out.
     * @param airPlace   Whether blocks may be placed without support, skipping the support and reach costs.
     */
    class Wanted(
        val width: Int,
        val height: Int,
        val corners: Boolean,
        val flush: Boolean,
        val distance: Int,
        val findSpot: Boolean,
        val clear: Boolean,
        val airPlace: Boolean
    )

    /**
     * Returns the cheapest candidate that is not rejected, or null. If distance is below 1 and
     * findSpot is off, nothing is scored and why stays unset.
     */
    fun choose(
        level: Level, player: LocalPlayer, ahead: Direction, wanted: Wanted,
        why: Array<String?>
    ): PortalPlan? {
        val right = ahead.clockWise
        val feet = player.blockPosition()
        // Half the width, rounded up. Width 2 gives 1 and width 3 gives 2, so the candidate starts
        // that many blocks to the left of the feet column.
        val half = (wanted.width + 1) / 2
        val sink = if (wanted.flush) 1 else 0
        val forwards = if (wanted.findSpot) SEARCH_FORWARD else ONLY_HERE
        val sides = if (wanted.findSpot) SEARCH_SIDE else ONLY_HERE
        val rises = if (wanted.findSpot) SEARCH_RISE else ONLY_HERE

        // Only the unshifted candidate reports its reject reason; the rest write here.
        val ignored = arrayOfNulls<String>(1)
        var best: PortalPlan? = null
        var bestCost = Double.MAX_VALUE

        for (df in forwards) {
            val d = wanted.distance + df
            if (d < 1) {
                continue
            }
            for (s in sides) {
                for (dy in rises) {
                    val interior = feet
                        .relative(ahead, d)
                        .relative(right, s - half)
                        .above(dy - sink)
                    // Frame faces the player: the plan's facing is opposite to ahead.
                    val candidate =
                        PortalPlan(interior, right, ahead.opposite, wanted.width, wanted.height, wanted.corners)
                    // Only the unshifted candidate reports into why. A shifted candidate could
                    // otherwise record a reason first, and that reason would not describe the spot
                    // asked for.
                    val cost = cost(level, player, candidate, wanted, if (df == 0 && s == 0 && dy == 0) why else ignored)
                    if (cost.isNaN()) {
                        continue
                    }

                    // Shifting away from the asked-for spot costs extra.
                    val total = cost + FORWARD_COST * abs(df) + SIDE_COST * abs(s) + RISE_COST * abs(dy)
                    // Strict comparison, so the first candidate with the lowest total is kept.
                    if (total < bestCost) {
                        bestCost = total
                        best = candidate
                    }
                }
            }
        }
        return best
    }

    /**
     * Returns the summed cost, or NaN on the first reject. The frame is checked first, so frame
     * reasons come before interior reasons.
     */
    private fun cost(
        level: Level, player: LocalPlayer, plan: PortalPlan, wanted: Wanted,
        why: Array<String?>
    ): Double {
        val body = player.boundingBox
        var total = 0.0

        /**
         * The frame: obsidian already there is cheap, anything else has to be
         * placed, after digging it out if needed.
         */
        for (pos in plan.frame) {
            if (!inWorld(level, pos, why)) {
                return Double.NaN
            }
            if (body.intersects(AABB(pos))) {
                return reject(why, "You're standing where the frame would go.")
            }
            val state = level.getBlockState(pos)
            // A frame that is all obsidian scores below zero, for example 10 blocks at -0.5 give
            // -5.
            val step = when {
                state.`is`(Blocks.OBSIDIAN) -> OBSIDIAN_BONUS
                state.canBeReplaced() -> PLACE_COST
                else -> digCost(level, player, pos, state, wanted.clear, why) + PLACE_COST
            }
            // NaN does not survive addition as a reject signal, so it is returned at once.
            if (step.isNaN()) {
                return Double.NaN
            }
            total += step
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) {
                total += FAR_COST
            }
        }

        /**
         * The interior has to be open; anything else in it is dug out.
         */
        for (pos in plan.interior) {
            if (!inWorld(level, pos, why)) {
                return Double.NaN
            }
            val state = level.getBlockState(pos)
            if (isOpen(state)) {
                continue
            }
            // Liquid in the interior is a reject, not a dig. Replaceable blocks without liquid
            // still go through digCost, so they need clear.
            if (state.canBeReplaced() && !state.fluidState.isEmpty()) {
                return reject(why, "The inside of the portal would be full of liquid.")
            }
            val step = digCost(level, player, pos, state, wanted.clear, why)
            if (step.isNaN()) {
                return Double.NaN
            }
            // Checked only for blocks that will be dug. Open blocks are already letting the
            // surroundings in.
            if (touchesLiquid(level, plan, pos)) {
                return reject(why, "Digging out the doorway would let a liquid in.")
            }
            total += step
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) {
                total += FAR_COST
            }
        }

        // Air placing needs no neighbour and no reach, so floating and climbing do not matter.
        if (wanted.airPlace) {
            return total // support and reach below don't matter then
        }

        /**
         * Bottom-row frame blocks with a replaceable block under them float.
         */
        for (i in 0..<plan.inner + 2) {
            val pos = plan.at(i, 0)
            // Row positions that are not frame add nothing, so missing corners are not charged.
            if (plan.isFrame(pos) && level.getBlockState(pos.below()).canBeReplaced()) {
                total += FLOAT_COST
            }
        }

        /**
         * With strict direction, each block the top support sits above the
         * player's eyes costs a climb.
         */
        if (AntiCheatConfig.strictDirection) {
            // Example: topSupport 66.0 and eyeY 64.62 give d = 1.38, which rounds up to 2 and adds
            // 6.
            val d = plan.topSupport - player.eyeY
            if (d > 0.0) {
                total += ceil(d) * CLIMB_COST
            }
        }
        return total
    }

    /** [Double.NaN] with the reason recorded, or the dig's cost. */
    private fun digCost(
        level: Level, player: LocalPlayer, pos: BlockPos, state: BlockState,
        clear: Boolean, why: Array<String?>
    ): Double {
        val hardness = state.getDestroySpeed(level, pos)
        // Negative hardness marks a block that cannot be broken, such as bedrock. It is rejected
        // even when clear is on.
        if (hardness < 0.0f) {
            return reject(why, state.block.name.string + " is in the way.")
        }
        if (!clear) {
            return reject(why, "Something is in the way, and Clear is off.")
        }
        // Digging the block underfoot would drop the player out of position.
        if (standingOn(player, pos)) {
            return reject(why, "You're standing on a block that would have to be dug out.")
        }

        // Ice is excluded from nothing here. Any breakable block costs by hardness alone.
        var cost = DIG_COST + hardness.coerceAtMost(MAX_HARDNESS) / HARDNESS_SCALE
        if (Direction.entries.any { level.getFluidState(pos.relative(it)).`is`(FluidTags.LAVA) }) {
            cost += LAVA_COST
        }
        return cost
    }

    private fun inWorld(level: Level, pos: BlockPos, why: Array<String?>): Boolean {
        val reason: String
        // The checks run in this order, and the first one that fails supplies the reason.
        if (level.isOutsideBuildHeight(pos)) {
            reason = "The portal would go past the build limit."
        } else if (!level.worldBorder.isWithinBounds(pos)) {
            reason = "The portal would cross the world border."
        } else if (!level.isLoaded(pos)) {
            reason = "That area isn't loaded."
        } else {
            return true
        }
        reject(why, reason)
        return false
    }

    /** Records the first reason and refuses the candidate. */
    private fun reject(why: Array<String?>, reason: String): Double {
        // Later rejects for the same candidate search keep the first reason.
        if (why[0] == null) {
            why[0] = reason
        }
        return Double.NaN
    }

    /**
     * Whether digging out this interior block would open it to a liquid
     * next to it outside the portal.
     */
    private fun touchesLiquid(level: Level, plan: PortalPlan, pos: BlockPos): Boolean {
        for (dir in Direction.entries) {
            val next = pos.relative(dir)
            // Frame spaces will be filled and interior spaces are judged on their own, so only
            // outside neighbours can leak liquid in.
            if (!plan.isFrame(next) && !plan.isInterior(next) && !level.getFluidState(next).isEmpty()) {
                return true
            }
        }
        return false
    }

    /** Whether the block is directly below the feet rather than overlapping them. */
    fun standingOn(player: LocalPlayer, pos: BlockPos): Boolean {
        // The box is lowered half a block to reach the block under the feet. The y test leaves out
        // blocks at body height.
        return pos.y < player.y && AABB(pos).intersects(player.boundingBox.move(0.0, -0.5, 0.0))
    }

    fun hasSupport(level: Level, pos: BlockPos): Boolean {
        return Direction.entries.any { isSolid(level.getBlockState(pos.relative(it))) }
    }

    fun isSolid(state: BlockState): Boolean {
        return !state.isAir() && !state.canBeReplaced() && state.fluidState.isEmpty()
    }

    fun isOpen(state: BlockState): Boolean {
        return state.isAir() || state.`is`(BlockTags.FIRE) || state.`is`(Blocks.NETHER_PORTAL)
    }

    /** Whether any interior block of the plan is already a nether portal. */
    fun portalOpen(level: Level, plan: PortalPlan): Boolean {
        return plan.interior.any { level.getBlockState(it).`is`(Blocks.NETHER_PORTAL) }
    }

    /**
     * Whether the player's slightly shrunk bounding box overlaps a nether
     * portal block.
     */
    fun inPortal(level: Level, player: LocalPlayer): Boolean {
        // Shrinking the box stops a box that only touches a portal face from counting as inside.
        val box = player.boundingBox.deflate(INSIDE_MARGIN)
        val from = BlockPos.containing(box.minX, box.minY, box.minZ)
        val to = BlockPos.containing(box.maxX, box.maxY, box.maxZ)
        // The range covers every block the box spans. The intersect test drops blocks that only
        // share an edge with it.
        return BlockPos.betweenClosed(from, to).any {
            level.getBlockState(it).`is`(Blocks.NETHER_PORTAL) && AABB(it).intersects(box)
        }
    }
}
