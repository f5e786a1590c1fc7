package dev.delicate.util.world.portal

import dev.delicate.util.ActionScheduler
import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.BlockInteractor
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlaceTracker
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.player.SwapMode
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import kotlin.math.ceil

/**
 * Clears, builds and climbs for a portal frame. Progress is kept in the handler's [PortalState].
 */
class PortalBuilder(
    private val owner: Any,
    private val settings: PortalFrameModule,
    private val callbacks: PortalHandler,
    private val drainer: PortalFiller,
    private val rules: PlaceTracker,
    private val maxFrameHeight: Int,
) {
    /**
     * Read through the handler on every access, so this always follows the PortalState the handler
     * holds right now.
     */
    private val state: PortalState get() = callbacks.status

    /**
     * Clears obstructions from frame and interior positions before placing frame blocks.
     * Returns true if digging or draining was started, false if nothing is in the way or the
     * obstructions cannot be cleared right now.
     * @param level The world containing the portal frame.
     * @param player The local player performing the clearing.
     * @param portal The portal geometry to check for obstructions.
     */
    fun clearObstructions(level: Level, player: LocalPlayer, portal: PortalShape): Boolean {
        // Rebuilt on every call, so positions cleared on earlier ticks drop out.
        state.extraTargets.clear()
        for (pos in portal.frameBlocks) {
            val blockState = level.getBlockState(pos)
            // Obsidian and replaceable blocks such as air or fluid are fine in a frame position;
            // anything else has to be removed.
            if (!blockState.`is`(Blocks.OBSIDIAN) && !blockState.canBeReplaced()) {
                state.extraTargets.add(pos)
            }
        }
        for (pos in portal.interiorBlocks) {
            val blockState = level.getBlockState(pos)
            // Interior positions must be passable, or the portal cannot form.
            if (!PortalFrameFinder.isPassable(blockState)) {
                state.extraTargets.add(pos)
            }
        }

        // Nothing in the way: returning false lets the caller go on to building.
        if (state.extraTargets.isEmpty()) {
            callbacks.cancel()
            return false
        }

        if (!settings.clear.get()) {
            callbacks.cancel()
            callbacks.logInfo("Something is in the way of the portal. Turn on Clear or move it.")
            return false
        }

        // The block the player stands on is never dug; it only decides the message below.
        var standingBlock: BlockPos? = null
        var bestBreakable: BlockPos? = null
        var outOfReach = false
        var unbreakable = false
        val eye = player.eyePosition
        for (pos in state.extraTargets) {
            val blockState = level.getBlockState(pos)
            // Reach is checked first, so an unbreakable block out of reach only counts as out of
            // reach.
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) {
                outOfReach = true
            } else if (!BlockInteractor.isBreakableState(blockState, level, pos)) {
                // A drain that starts ends the scan, so at most one fluid is handled per call. If
                // no surface can host a block, the scan goes on and the fluid is not counted as
                // unbreakable.
                if (blockState.canBeReplaced() && !blockState.fluidState.isEmpty) {
                    // Fluids cannot be dug, so fill them with a throwaway block first.
                    if (drainAt(level, player, pos)) return true
                } else {
                    unbreakable = true
                }
            } else if (PortalFrameFinder.isStandingOn(player, pos)) {
                standingBlock = pos
            } else {
                // Highest block first; on the same height, the one nearest the eyes.
                val best = bestBreakable
                // A block at y=65 beats one at y=64 however close the lower one is.
                if (best == null ||
                    pos.y > best.y ||
                    (pos.y == best.y && pos.distToCenterSqr(eye) < best.distToCenterSqr(eye))
                ) {
                    bestBreakable = pos
                }
            }
        }

        val next = bestBreakable
        if (next != null) {
            state.status = "Digging"
            callbacks.enterPortal(level, player, next)
            return true
        }

        // Only one message is shown, and standing beats unbreakable, which beats reach. If only
        // undrainable fluid is left, nothing is logged.
        callbacks.cancel()
        if (standingBlock != null) {
            callbacks.logInfo("Step off the block that has to be dug out.")
        } else if (unbreakable) {
            callbacks.logInfo("Something it can't dig is in the way of the portal.")
        } else if (outOfReach) {
            callbacks.logInfo("Move closer, something in the way is out of reach.")
        }
        return false
    }

    /**
     * Places a throwaway block into a replaceable position filled with fluid so the normal digging
     * path can break it afterward. Returns true if a placement was queued or is still pending,
     * false if no surface could host one.
     * @param level The world containing the drained block.
     * @param player The local player performing the draining.
     * @param pos The fluid block to drain.
     */
    private fun drainAt(level: Level, player: LocalPlayer, pos: BlockPos): Boolean {
        // With no surface, return before cancelling so the caller's scan continues.
        val placement = findPlaceAt(level, player, pos) ?: return false
        callbacks.cancel()
        // An action is still pending; report work in progress so nothing new is queued on top of
        // it.
        if (state.step > 0 || ActionScheduler.isScheduled(owner)) return true
        // With no throwaway block this still returns true, so clearing holds here instead of
        // moving on to building.
        val slot = drainer.findThrowawaySlot(level, player) ?: return true
        state.status = "Draining"
        callbacks.place(placement, slot, false, null, null)
        return true
    }

    /**
     * Builds frame blocks into the open frame positions, bottom row first. Returns true while
     * frame work remains; false when every frame position is already filled.
     * @param level The world containing the portal frame.
     * @param player The local player performing the build.
     * @param portal The portal geometry whose frame blocks must be placed.
     */
    fun buildFrame(level: Level, player: LocalPlayer, portal: PortalShape): Boolean {
        state.obsidianTargets.clear()
        for (pos in portal.frameBlocks) {
            val blockState = level.getBlockState(pos)
            if (blockState.`is`(Blocks.OBSIDIAN)) {
                // A position that now holds obsidian loses its take-back count.
                state.positionScores.remove(pos)
            } else if (blockState.canBeReplaced()) {
                state.obsidianTargets.add(pos)
            }
        }

        if (state.obsidianTargets.isEmpty()) return false

        callbacks.cancel()
        // With 10 frame positions and 3 still open this reads "Building 7/10".
        state.status = "Building ${portal.frameBlocks.size - state.obsidianTargets.size}/${portal.frameBlocks.size}"
        // A single refused position stops all building. It returns true so no scaffold or climb is
        // tried.
        val isBuildingDisabled = state.obsidianTargets.firstOrNull(::refused)
        if (isBuildingDisabled != null) {
            callbacks.logError(
                "The server keeps taking back the block at ${isBuildingDisabled.x}, ${isBuildingDisabled.y}, ${isBuildingDisabled.z}. The area may be protected.",
            )
            return true
        }
        if (state.step > 0 || ActionScheduler.isScheduled(owner)) return true
        // Without obsidian the build waits instead of reporting the frame as done.
        val slot = drainer.findObsidianSlot(player) ?: return true

        val eye = player.eyePosition
        // Lowest row first; the eye distance only breaks ties within a row.
        state.obsidianTargets.sortWith(
            HeightComparator().thenBy { it.distToCenterSqr(eye) },
        )

        // A tracked placement result must arrive before scaffolding is tried.
        if (placeByPackets(level, player, slot)) return true

        if (rules.hasTrackedResult()) return true

        buildWithScaffold(level, player, portal)
        return true
    }

    /**
     * Places frame blocks according to the configured place mode. In "Packet" mode a batch of
     * up to the configured blocks per tick is sent in a single tick. Returns true if the placing
     * was handled.
     */
    private fun placeByPackets(level: Level, player: LocalPlayer, slot: Int): Boolean {
        if (settings.placeMode.selected != "Packet") {
            val placement = findPlaceable(level, player, emptySet()) ?: return false
            callbacks.place(placement, slot, false, null, null)
            return true
        }

        var placed = 0
        val filled = HashSet<BlockPos>()
        val placeBurst: () -> Unit = {
            while (placed < settings.blocksPerTick.get()) {
                val placement = findPlaceable(level, player, filled) ?: break
                // Only the offhand slot is passed with each placement; hotbar slots run the burst
                // through HotbarSwitcher.runWithSlot instead.
                callbacks.place(placement, if (slot == 40) slot else null, false, RotationMode.PACKET, null)
                filled.add(placement.pos)
                placed++
                // Stop the batch once a placement relies on a mode that has not been confirmed.
                if (!rules.isModeTested(placement.previous ?: continue)) break
            }
            if (placed > 0) BlockPlacer.sendCurrentRotation()
        }
        // Slot 40 is the offhand, which needs no hotbar switch.
        val handled = if (slot == 40) {
            placeBurst()
            true
        } else {
            HotbarSwitcher.runWithSlot(slot, placeBurst)
        }
        // False only when the burst ran and placed nothing, which leads to scaffolding. If
        // runWithSlot reports false, this returns true and the build waits.
        return !handled || placed > 0
    }

    /**
     * Finds a placement for the first open frame position not in [filled], trying direct
     * placements before ones that need a support mode.
     */
    private fun findPlaceable(
        level: Level,
        player: LocalPlayer,
        filled: Set<BlockPos>,
    ): PlacementHit? {
        // Targets are sorted by row, but a direct placement on any row wins over a support-mode
        // one on a lower row.
        for (pos in state.obsidianTargets) {
            if (pos in filled) continue
            findDirectPlacement(level, player, pos)?.let { return it }
        }
        for (pos in state.obsidianTargets) {
            if (pos in filled) continue
            findIndirectPlacement(level, player, pos)?.let { return it }
        }
        return null
    }

    /** Finds a placement at the given position, direct or with a support mode. Used by draining. */
    private fun findPlaceAt(level: Level, player: LocalPlayer, pos: BlockPos): PlacementHit? =
        findDirectPlacement(level, player, pos) ?: findIndirectPlacement(level, player, pos)

    private fun findDirectPlacement(level: Level, player: LocalPlayer, pos: BlockPos): PlacementHit? {
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return null
        val hit = BlockPlacer.findPlacement(level, player, pos, settings.raytrace.get()) ?: return null
        // The range check alone is not enough; the hit vector itself must also be in reach.
        return hit.takeIf { PortalPlacer.isInReach(player, it.hitVec) }
    }

    private fun findIndirectPlacement(level: Level, player: LocalPlayer, pos: BlockPos): PlacementHit? {
        val support = findSupport() ?: return null
        // The tracker can forbid the support mode at this position.
        if (!rules.canPlaceAt(pos, support, player)) return null
        val hit = BlockPlacer.findPlacementWithMode(
            level, player, pos, support, settings.raytrace.get(),
        ) ?: return null
        return hit.takeIf { PortalPlacer.isInReach(player, it.hitVec) }
    }

    /** Selects the support mode from the air place settings, or null if none applies. */
    fun findSupport(): SwapMode? =
        rules.selectMode(settings.airPlace.get(), settings.airMode.selected == "Direct")

    /** True when the server has taken back the block at [pos] often enough that building there is futile. */
    private fun refused(pos: BlockPos): Boolean =
        (state.positionScores[pos] ?: 0) >= OBSIDIAN_THRESHOLD

    /**
     * Runs when no frame block can be placed directly: climbs, scaffolds toward the frame, or
     * reports why the build is stuck.
     */
    private fun buildWithScaffold(level: Level, player: LocalPlayer, portal: PortalShape) {
        var canClimb = false
        var lowestReachable = Int.MAX_VALUE
        var front: BlockPos? = null
        var hasGhostBlock = false
        var occupied = false
        var outOfReach = 0

        // The order of checks decides which message a cell feeds: range first, then occupancy,
        // then an existing anchor.
        for (pos in state.obsidianTargets) {
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) {
                outOfReach++
                continue
            }
            if (!BlockPlacer.isSpaceFree(level, pos)) {
                occupied = true
                continue
            }
            val support = findSupport()
            val hasAnchor = BlockPlacer.findPlacement(level, player, pos, settings.raytrace.get()) != null ||
                (support != null &&
                    BlockPlacer.findPlacementWithMode(level, player, pos, support, settings.raytrace.get()) != null)
            // A placement exists, but findPlaceable already rejected it, so the cell is counted as
            // out of reach.
            if (hasAnchor) {
                outOfReach++
                continue
            }
            // Reachable by standing higher: the lowest such row is kept to compare with the front
            // cell.
            if (PortalPlacer.getStandHeight(level, player, pos) != null) {
                canClimb = true
                lowestReachable = minOf(lowestReachable, pos.y)
                continue
            }
            val anchor = front
            // Targets are sorted, so front is the lowest cell with no anchor.
            if (anchor == null) {
                front = pos
                // The block would float unless a nether portal is next to it.
                hasGhostBlock = !PortalFrameFinder.hasAdjacentNetherPortal(level, pos)
            }
        }

        val climbRequested = canClimbFrame(player, portal)
        // A lower cell that still needs support is handled before climbing.
        val hasLowerCell = front != null && front.y < lowestReachable
        if (canClimb && climbRequested && !hasLowerCell) {
            climb(level, player, portal)
            return
        }

        // Smallest depth reported by the scaffold search.
        var killsScaffold = Int.MAX_VALUE

        if (front != null && settings.scaffold.get()) {
            val frontTarget = front
            val route = PortalPlacer.findPlacement(
                level, player, portal, frontTarget, settings.raytrace.get(),
                ::refused,
                { depth -> killsScaffold = minOf(killsScaffold, depth) },
            )
            // When climbing is allowed, a route is used only if no depth reported by the search is
            // smaller than its own.
            if (route != null && (!climbRequested || killsScaffold >= route.depth)) {
                // Without a throwaway block this returns with no message.
                val slot = drainer.findThrowawaySlot(level, player) ?: return
                state.status = "Scaffolding"
                callbacks.place(route.placement, slot, true, null, null)
                return
            }
        }

        // A message is logged only when climbing is impossible and the scaffold search reported no
        // depth; otherwise climbing is tried.
        if (!canClimb && killsScaffold == Int.MAX_VALUE) {
            callbacks.logInfo(
                when {
                    occupied -> "Something is standing where the frame goes."
                    front != null && !settings.scaffold.get() && hasGhostBlock ->
                        "A frame block would float. Turn on Scaffold, or build against something."
                    front != null && !settings.scaffold.get() ->
                        "Move so you can see where the next block goes, or turn on Scaffold."
                    front != null -> "There's nothing to build the frame against."
                    outOfReach > 0 ->
                        "Move closer, $outOfReach frame ${if (outOfReach == 1) "block is" else "blocks are"} out of reach."
                    else -> "Waiting for the frame."
                },
            )
            return
        }
        tryClimb(level, player, portal)
    }

    private fun canClimbFrame(player: LocalPlayer, portal: PortalShape): Boolean {
        if (!settings.climb.get() || !AntiCheatConfig.isModeActive()) return false
        // With 3 blocks already placed, topY 70.0 and eyeY 67.4, the cost is ceil(2.6) = 3, so 6
        // must not exceed Max Climb.
        val projectedUses = state.placedPositions.size + climbCost(player, portal)
        return projectedUses <= settings.maxClimb.get()
    }

    private fun climbCost(player: LocalPlayer, portal: PortalShape): Int =
        ceil(portal.topY - player.eyeY).toInt().coerceAtLeast(1)

    /** Climbs if the settings allow it, otherwise explains why it can't. */
    private fun tryClimb(level: Level, player: LocalPlayer, portal: PortalShape) {
        if (!settings.climb.get()) {
            callbacks.logInfo(
                "The next block is above your eyes, where the AntiCheat profile won't click. Turn on Climb or stand higher.",
            )
            return
        }
        if (!canClimbFrame(player, portal)) {
            callbacks.logInfo(
                "It would have to climb more than ${settings.maxClimb.get()} blocks. Raise Max Climb, build it smaller, or stand higher.",
            )
            return
        }
        climb(level, player, portal)
    }

    /**
     * Raises the player straight up: jump and place a throwaway block under the feet. The climb
     * starts from the column the player stands in and is reset when the player leaves it.
     */
    fun climb(level: Level, player: LocalPlayer, portal: PortalShape) {
        state.status = "Climbing"
        callbacks.cancel()
        val column = player.blockPosition()
        var footPos = state.origin
        // Only x and z are compared; rising in the same column keeps the origin.
        if (footPos != null && (footPos.x != column.x || footPos.z != column.z)) {
            footPos = null
            state.origin = null
        }
        if (footPos == null) {
            if (!player.onGround()) {
                callbacks.logInfo("Stand on solid ground so it can climb.")
                return
            }
            // The feet block has to be replaceable, since the throwaway block goes there.
            if (!level.getBlockState(column).canBeReplaced()) {
                callbacks.logInfo("Stand on a full block so it can climb.")
                return
            }
            // Two blocks above the feet must have no collision, so the jump has head room.
            val above = column.above(2)
            if (!level.getBlockState(above).getCollisionShape(level, above).isEmpty) {
                callbacks.logInfo("There's no room above you to climb.")
                return
            }
            // Never start a climb from inside the portal's own frame or interior.
            if (portal.isFrame(column) || portal.isInterior(column)) return
            footPos = column
            state.origin = column
            state.stage = 0
        }
        state.ignited = true

        // The foot block is already filled. The origin is cleared only on the ground, so the next
        // call starts over from the new standing block.
        if (!level.getBlockState(footPos).canBeReplaced()) {
            if (player.onGround()) state.origin = null
            return
        }
        if (refused(footPos)) {
            callbacks.logError("The server keeps taking back the block under you, so it can't climb.")
            return
        }
        val slot = drainer.findThrowawaySlot(level, player) ?: return

        val target = footPos
        // A new block is placed only when no action is pending.
        if (state.step == 0 && !ActionScheduler.isScheduled(owner)) {
            val placement = BlockPlacer.findPlacement(level, player, target)
            if (placement != null) {
                // Recorded so canClimbFrame counts this block against Max Climb.
                callbacks.place(placement, slot, true, null) { state.placedPositions.add(target) }
                return
            }
        }

        // Look straight down, keeping the player's own yaw.
        RotationManager.updateTarget(owner, player.yRot, 90f, maxFrameHeight, settings.rotateSpeed.get().toFloat())
        // Jumps are counted only from the ground.
        if (!player.onGround()) return

        // stage counts jumps since the origin was set, and it resets to 0 on a new origin.
        if (state.stage >= MAX_TAKEBACKS) {
            callbacks.logWarning("It couldn't get a block under you while jumping, so it stopped climbing.")
            return
        }
        // Only count a jump when the block below the feet is within reach.
        if (AttackHelper.isAabbInRotatedReach(player, AABB(target.below()), player.blockInteractionRange())) {
            state.waiting = true
            state.stage += 1
        }
    }

    companion object {
        private const val OBSIDIAN_THRESHOLD = 6

        // Jumps allowed without getting a block under the feet.
        private const val MAX_TAKEBACKS = 5
    }

    /** Orders frame blocks from the lowest row up. */
    private class HeightComparator : Comparator<BlockPos> {
        /**
         * Only y is compared, so blocks in the same row tie and thenBy decides their order.
         */
        override fun compare(left: BlockPos, right: BlockPos): Int =
            left.y.compareTo(right.y)
    }
}
