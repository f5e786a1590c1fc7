package dev.delicate.util.world.portal

import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.PlacementTarget
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

/**
 * Target selection for the portal build: the scaffold search that finds a
 * spot to place a block from, and the fire placement target.
 */
object PortalReach {
    /** Number of BFS levels searched for a scaffold spot. */
    private const val SCAFFOLD_DEPTH = 3

    /** Score added for fire cells that overlap the player's box. */
    private const val ON_YOU_PENALTY = 100.0

    /** Safety margin subtracted from the interaction range. */
    private const val REACH_MARGIN = 0.05

    /**
     * Whether [hit] lies within the player's block interaction range, less
     * a small margin.
     */
    fun withinReach(player: LocalPlayer, hit: Vec3): Boolean =
        hit.distanceTo(player.eyePosition) <= player.blockInteractionRange() - REACH_MARGIN

    /**
     * Under strict direction: the top Y of the solid block below [pos] when
     * that block is within interaction range and the player's eye is below
     * its top; otherwise null.
     */
    fun eyeHeightFor(level: net.minecraft.world.level.Level, player: LocalPlayer, pos: BlockPos): Double? {
        if (!AntiCheatConfig.strictDirection) return null
        val below = pos.below()
        val state = level.getBlockState(below)
        if (!PortalSite.isSolid(state)) return null
        if (!player.isWithinBlockInteractionRange(below, 0.0)) return null
        val shape = state.getCollisionShape(level, below)
        // An empty collision shape counts as a full block top; otherwise the shape's own maxY is
        // used, e.g. 0.5 for a half-height shape.
        val top = below.y + if (shape.isEmpty) 1.0 else shape.bounds().maxY
        // A non-null result means the eye is below that block's top.
        return if (player.eyeY < top) top else null
    }

    class Spot(
        val target: PlacementTarget,
        val depth: Int,
    )

    /**
     * Breadth-first search from [from], up to [SCAFFOLD_DEPTH] levels, for a
     * free cell the player can place a block at whose support chain back to
     * [from] is usable. Calls [noteHeight] with the depth whenever a raised
     * eye height would apply to a visited cell.
     */
    fun scaffoldSpot(
        level: net.minecraft.world.level.Level,
        player: LocalPlayer,
        plan: PortalPlan,
        from: BlockPos,
        raytrace: Boolean,
        refused: (BlockPos) -> Boolean,
        noteHeight: (Int) -> Unit,
    ): Spot? {
        val feet = player.blockPosition()
        /**
         * Within one level the first usable probe returns, so DOWN wins over sideways along the
         * frame, then across it, with UP last.
         */
        val order = arrayOf(
            Direction.DOWN, plan.right, plan.right.opposite,
            plan.front.opposite, plan.front, Direction.UP,
        )
        // visited cells, with the direction each was reached by
        val cameFrom = HashMap<BlockPos, Direction>()
        /**
         * from is seeded as visited so it is never probed. chainUsable stops at from, so its
         * direction is never read.
         */
        cameFrom[from] = Direction.UP
        var level0: List<BlockPos> = listOf(from)
        for (depth in 1..SCAFFOLD_DEPTH) {
            val next = ArrayList<BlockPos>()
            for (cell in level0) {
                for (dir in order) {
                    val probe = cell.relative(dir)
                    if (probe in cameFrom) continue
                    // Cells are marked visited before the filters run, so a rejected cell is not
                    // retried from another neighbour. Its direction also stays the one from its
                    // first parent.
                    cameFrom[probe] = dir
                    // Portal cells are never used as scaffold and are not expanded.
                    if (plan.isFrame(probe) || plan.isInterior(probe)) continue
                    // dont touch the build column above you
                    if (probe.x == feet.x && probe.z == feet.z && probe.y >= feet.y) continue
                    if (!BlockPlacer.canOccupy(level, probe)) continue
                    if (!player.isWithinBlockInteractionRange(probe, 0.0)) continue
                    if (refused(probe)) continue
                    val spot = BlockPlacer.resolve(level, player, probe, raytrace)
                    if (spot != null && withinReach(player, spot.hit) &&
                        chainUsable(level, player, probe, from, cameFrom)
                    ) {
                        return Spot(spot, depth)
                    }
                    // This can fire many times per depth, once per matching cell.
                    if (eyeHeightFor(level, player, probe) != null) noteHeight(depth)
                    // expand from this cell on the next level
                    next.add(probe)
                }
            }
            level0 = next
        }
        /**
         * The result is null when nothing is usable within SCAFFOLD_DEPTH levels; depth is always
         * 1..SCAFFOLD_DEPTH.
         */
        return null
    }

    /**
     * Walks back from [spot] to [from] through [cameFrom], checking that each
     * link's face is visible (under strict direction) and within reach.
     */
    private fun chainUsable(
        level: net.minecraft.world.level.Level,
        player: LocalPlayer,
        spot: BlockPos,
        from: BlockPos,
        cameFrom: Map<BlockPos, Direction>,
    ): Boolean {
        var cell = spot
        while (cell != from) {
            // A cell with no recorded direction breaks the chain.
            val dir = cameFrom[cell] ?: return false
            // The face points from cell back toward the parent it was reached from.
            val face = dir.opposite
            if (AntiCheatConfig.strictDirection && !BlockPlacer.isFaceVisible(
                    level,
                    player,
                    cell,
                    face
                )
            ) return false
            // The aim point is the face's centre, 0.5 from the cell's centre.
            val faceAim = Vec3.atCenterOf(cell).add(face.unitVec3.scale(0.5))
            if (!withinReach(player, faceAim)) return false
            cell = cell.relative(face)
        }
        return true
    }

    /**
     * The nearest obsidian face below or beside one of the [empty] interior
     * cells that fire can be placed on; cells overlapping the player are
     * penalised.
     */
    fun fireTarget(
        level: net.minecraft.world.level.Level,
        player: LocalPlayer,
        plan: PortalPlan,
        empty: List<BlockPos>,
        raytrace: Boolean,
    ): PlacementTarget? {
        val eye = player.eyePosition
        // UP means fire sits on the obsidian below the cell; right and its opposite mean fire sits
        // on a side column. Front faces and ceilings are never used.
        val sides = arrayOf(Direction.UP, plan.right, plan.right.opposite)
        var nearest: PlacementTarget? = null
        // An empty list, or no qualifying face, gives null.
        var score = Double.MAX_VALUE
        for (cell in empty) {
            val youAreHere =
                player.boundingBox.intersects(AABB(cell))
            for (side in sides) {
                val support = cell.relative(side.opposite)
                if (!level.getBlockState(support).`is`(Blocks.OBSIDIAN)) continue
                if (!player.isWithinBlockInteractionRange(support, 0.0)) continue

                if (AntiCheatConfig.strictDirection && !BlockPlacer.isFaceVisible(
                        level,
                        player,
                        support,
                        side
                    )
                ) continue
                val hit =
                    Vec3.atCenterOf(support).add(side.unitVec3.scale(0.5))
                if (!withinReach(player, hit)) continue
                if (raytrace && !inSight(level, player, support, hit)) continue
                // Squared distance plus penalty: an overlapping hit 2 away scores 104 and loses to
                // a clear hit 4 away scoring 16.
                val rank = hit.distanceToSqr(eye) + if (youAreHere) PortalReach.ON_YOU_PENALTY else 0.0
                // On equal scores the first target found is kept.
                if (rank >= score) continue
                score = rank
                nearest = PlacementTarget(cell, support, side, hit, true)
            }
        }
        return nearest
    }

    private fun inSight(
        level: net.minecraft.world.level.Level,
        player: LocalPlayer,
        support: BlockPos,
        hit: Vec3,
    ): Boolean {
        val hitResult = level.clip(
            ClipContext(
                player.eyePosition,
                hit,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
            )
        )
        // The OUTLINE clip counts as in sight when it hits nothing or hits support itself; any
        // other block in between rejects the face.
        return hitResult.type != HitResult.Type.BLOCK || hitResult.blockPos == support
    }
}
