/*
 * Decides whether, and in what order, the blocks of a wither layout can be placed from the
 * player's current position, and returns either a plan or a reason it cannot. planPlacement first
 * rejects blocked side slots, then screens every layout slot for loading, build height, world
 * border, replaceable content, boxes and distance. It then hands the cross-bar slots and
 * afterwards the skull slots to PathSolver, which finds a neighbouring support face for each slot.
 * Finally orderSteps arranges the steps and an optional box filter can tag the result. The
 * solver's faceBlocked flag decides whether a failed chain is reported as FACE or SUPPORT.
 */
package dev.delicate.util.world.wither

import dev.delicate.util.anticheat.AntiCheatMonitor
import kotlin.enums.EnumEntries
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.tags.BlockTags
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.SnowLayerBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object WitherPlacer {

    /**
     * plan and reason can both be set: a plan that fails the box filter comes back with reason
     * TAG.
     */
    class PlaceResult(val plan: WitherPlan?, val reason: PlacementMode?)

    private const val PARTIAL_HEIGHT = 0.55
    private const val EDGE_MARGIN = 0.05

    fun isSummonBase(state: BlockState): Boolean = state.`is`(BlockTags.WITHER_SUMMON_BASE_BLOCKS)

    fun isSkull(state: BlockState): Boolean = state.`is`(Blocks.WITHER_SKELETON_SKULL) || state.`is`(Blocks.WITHER_SKELETON_WALL_SKULL)

    /**
     * Tail slots count as filled only by a skull, and every other slot only by a summon-base
     * block.
     */
    fun isValidAt(layout: WitherLayout, pos: BlockPos, state: BlockState): Boolean = if (layout.containsTail(pos)) isSkull(state) else isSummonBase(state)

    fun isSolidBlock(state: BlockState): Boolean = !state.isAir && !state.canBeReplaced() && state.fluidState.isEmpty

    /**
     * The block is treated as one box, the union of its collision and visual bounds, or a full
     * cube when both are empty. A face counts as exposed only when the player is more than
     * EDGE_MARGIN past that face's plane. For example, with maxY 65, an eyeY of 65.04 fails UP and
     * 65.05 passes. UP and DOWN test eye height, while the horizontal faces test the player's feet
     * x and z.
     */
    fun isFaceExposed(level: Level, player: LocalPlayer, pos: BlockPos, direction: Direction, state: BlockState): Boolean {
        val collision = state.getCollisionShape(level, pos)
        val visual = state.getShape(level, pos)

        val aabb = when {
            collision.isEmpty && visual.isEmpty -> AABB(pos)
            collision.isEmpty -> visual.bounds().move(pos)
            visual.isEmpty -> collision.bounds().move(pos)
            else -> collision.bounds().minmax(visual.bounds()).move(pos)
        }

        return when (direction) {
            Direction.UP -> player.eyeY >= aabb.maxY + EDGE_MARGIN
            Direction.DOWN -> player.eyeY <= aabb.minY - EDGE_MARGIN
            Direction.NORTH -> player.z <= aabb.minZ - EDGE_MARGIN
            Direction.SOUTH -> player.z >= aabb.maxZ + EDGE_MARGIN
            Direction.WEST -> player.x <= aabb.minX - EDGE_MARGIN
            Direction.EAST -> player.x >= aabb.maxX + EDGE_MARGIN
        }
    }

    fun planPlacement(level: Level, player: LocalPlayer, layout: WitherLayout, options: WitherBlastArea): PlaceResult {
        // Each side slot must be air: a replaceable block there gives GAP and any other block
        // gives SPACE.
        for (pos in layout.sidePositions) {
            if (!level.isLoaded(pos)) {
                return PlaceResult(null, PlacementMode.SPACE)
            }
            val state = options.blockStateProvider(pos)
            if (!state.isAir) {
                return PlaceResult(null, if (state.canBeReplaced()) PlacementMode.GAP else PlacementMode.SPACE)
            }
        }

        val eye = player.eyePosition
        // Each slot's squared box distance must lie between holdSq and reachSq. With extentX 4.5,
        // a slot 3 blocks away gives 9 ≤ 20.25 and is accepted.
        val reachSq = options.extentX * options.extentX
        val holdSq = options.extentY * options.extentY
        // Collects slots that are already correct or excluded by blockFilter; the solver may rest
        // supports on them.
        val ignore = HashSet<BlockPos>(8)
        val crossBar = mutableListOf<BlockPos>()
        val skullOnly = mutableListOf<BlockPos>()

        for (pos in layout.allPositions) {
            if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos) || !level.worldBorder.isWithinBounds(pos)) {
                return PlaceResult(null, PlacementMode.SPACE)
            }

            val state = options.blockStateProvider(pos)
            if (isValidAt(layout, pos, state) || options.blockFilter(pos)) {
                ignore.add(pos)
                continue
            }

            // Only replaceable states may be built over, and snow only at a single layer.
            if (!isReplaceableSnow(state)) {
                return PlaceResult(null, PlacementMode.SPACE)
            }

            if (options.boxes.any { it.intersects(layout.getBoxAt(pos)) }) {
                return PlaceResult(null, PlacementMode.SPACE)
            }

            val dist = AABB(pos).distanceToSqr(eye)
            if (dist > reachSq || dist < holdSq) {
                return PlaceResult(null, PlacementMode.REACH)
            }

            if (layout.containsTail(pos)) skullOnly.add(pos) else crossBar.add(pos)
        }

        // If no tail slot still needs a skull, there is nothing to place and SPACE is returned.
        if (skullOnly.isEmpty()) {
            return PlaceResult(null, PlacementMode.SPACE)
        }

        val solver = PathSolver(level, player, layout, options)
        // Cross-bar slots are chained first and then added to ignore, so skulls can use them as
        // supports in the second pass.
        val supportSteps = solver.findSupportChain(crossBar, ignore) ?: return PlaceResult(null, solver.failReason)
        ignore.addAll(crossBar)
        val tailSteps = solver.findSupportChain(skullOnly, ignore) ?: return PlaceResult(null, solver.failReason)

        val plan = orderSteps(supportSteps + tailSteps, options) ?: return PlaceResult(null, PlacementMode.SUPPORT)
        // Without a box filter, the plan is returned with no reason.
        val filter = options.boxFilter ?: return PlaceResult(plan, null)

        val base = layout.origin.below()
        // The lower box height is PARTIAL_HEIGHT when the block under the origin is solid, and
        // options.threshold otherwise.
        val height = if (isSolidBlock(options.blockStateProvider(base))) PARTIAL_HEIGHT else options.threshold
        if (filter(layout.getBox()) && filter(layout.getBox(height))) {
            return PlaceResult(plan, null)
        }

        return PlaceResult(plan, PlacementMode.TAG)
    }

    // Moves the first floating step (ignoring the last one) to the front of the plan.
    private fun orderSteps(list: List<PlaceAnchor>, options: WitherBlastArea): WitherPlan? {
        // Rearranging happens only when checkBlocksEnabled is off. dropLast(1) keeps the last step
        // from being chosen, so a plan whose only floating step is last yields null, reported as
        // SUPPORT.
        if (!options.checkBlocksEnabled && list.any { it.isFloating }) {
            val start = list.dropLast(1).firstOrNull { it.isFloating } ?: return null
            return WitherPlan(listOf(start) + (list - start), start.pos)
        }
        return WitherPlan(list)
    }

    private fun isReplaceableSnow(state: BlockState): Boolean {
        // A snow layer block qualifies only when LAYERS is exactly 1.
        return state.canBeReplaced() && (state.block !is SnowLayerBlock || state.getValue(SnowLayerBlock.LAYERS) == 1)
    }

    /**
     * Reach here uses extentZ, not the extentX bound used in planPlacement. faceBlocked is never
     * reset, so once any face is rejected, every later failure of this instance reports FACE.
     */
    private class PathSolver(val level: Level, val player: LocalPlayer, val layout: WitherLayout, val options: WitherBlastArea) {

        private val eyePos = player.eyePosition
        private val reachSq = options.extentZ * options.extentZ

        private var faceBlocked = false

        val failReason: PlacementMode get() = if (faceBlocked) PlacementMode.FACE else PlacementMode.SUPPORT

        /**
         * Repeats passes over the pending slots until one pass anchors nothing. Each anchored slot
         * joins placed, so later slots may rest on earlier ones, and the plan keeps that order.
         */
        fun findSupportChain(list: List<BlockPos>, set: Set<BlockPos>): List<PlaceAnchor>? {
            val placed = HashSet(set)
            val pending = ArrayList(list)
            val plan = ArrayList<PlaceAnchor>(list.size)

            var changed = true
            while (changed && pending.isNotEmpty()) {
                changed = false
                val iter = pending.iterator()
                while (iter.hasNext()) {
                    val pos = iter.next()
                    val next = findSupportFrom(pos, placed) ?: continue
                    plan.add(next)
                    placed.add(pos)
                    iter.remove()
                    changed = true
                }
            }
            if (pending.isEmpty()) return plan

            // A floating start is tried only when checkEntitiesEnabled is on and
            // blocksBuildingEnabled is off.
            if (!options.checkEntitiesEnabled || options.blocksBuildingEnabled) return null

            var best: List<PlaceAnchor>? = null
            var score = Int.MAX_VALUE

            // Try each remaining slot as an unsupported start and keep the plan with the fewest floating steps.
            for (start in pending) {
                if (!isExposedSlot(start)) continue
                val sub = findSupportChain(pending - start, placed + start) ?: continue
                // The forced start counts as one floating step. A sub-plan with one more floating
                // step therefore scores 2.
                val count = 1 + sub.count { it.isFloating }
                if (count < score) {
                    score = count
                    best = plan + PlaceAnchor(start, null, null) + sub
                }
            }

            return best
        }

        /**
         * Among all six neighbours, keeps the one whose face centre is closest to the eye.
         */
        private fun findSupportFrom(pos: BlockPos, set: Set<BlockPos>): PlaceAnchor? {
            var bestSupport: PlaceAnchor? = null
            var bestScore = Double.MAX_VALUE

            for (dir in Directions.DIRECTIONS) {
                val support = pos.relative(dir)
                // The first two side slots are never used as supports.
                if (support == layout.sidePositions[0] || support == layout.sidePositions[1]) continue

                val isPlanned = set.contains(support)
                // Planned slots are judged by the block they will hold; any other neighbour must
                // already be solid.
                val state = if (isPlanned) stateAt(support) else options.blockStateProvider(support).takeIf { isSolidBlock(it) } ?: continue
                if (AABB(support).distanceToSqr(eyePos) > reachSq) continue

                val face = dir.opposite
                // Centre plus half a unit along the face gives the face centre. Support (0,64,0)
                // with face UP gives (0.5,65.0,0.5).
                val hitDist = Vec3.atCenterOf(support).add(face.unitVec3.scale(0.5)).distanceTo(eyePos)
                if (hitDist > options.extentZ) continue

                if (options.cacheBlocksEnabled && !isFaceExposed(level, player, support, face, state)) {
                    faceBlocked = true
                    continue
                }

                // Line-of-sight is checked only for existing world blocks, not for planned ones.
                if (options.blocksBuildingEnabled && !isPlanned && !AntiCheatMonitor.canSeeBlock(level, player, support)) continue
                if (hitDist < bestScore) {
                    bestScore = hitDist
                    bestSupport = PlaceAnchor(pos, support, face)
                }
            }

            return bestSupport
        }

        /**
         * Returns the current state if it is already valid, and otherwise the default state of the
         * block the slot will receive: a skull for tail slots and soul sand for the rest.
         */
        private fun stateAt(pos: BlockPos): BlockState {
            val current = options.blockStateProvider(pos)
            if (isValidAt(layout, pos, current)) return current
            return if (layout.containsTail(pos)) Blocks.WITHER_SKELETON_SKULL.defaultBlockState() else Blocks.SOUL_SAND.defaultBlockState()
        }

        /**
         * Passing air makes isFaceExposed use the full cube of pos, so the slot qualifies if the
         * player is beyond any of its six faces.
         */
        private fun isExposedSlot(pos: BlockPos): Boolean {
            if (AABB(pos).distanceToSqr(eyePos) > reachSq) return false
            if (options.boxes.any { it.intersects(AABB(pos)) }) return false
            if (!options.cacheBlocksEnabled) return true
            val air = Blocks.AIR.defaultBlockState()
            return Directions.DIRECTIONS.any { isFaceExposed(level, player, pos, it, air) }
        }

        object Directions {
            val DIRECTIONS: EnumEntries<Direction> = Direction.entries
        }
    }
}
