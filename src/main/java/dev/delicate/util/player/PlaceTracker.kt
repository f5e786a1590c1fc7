package dev.delicate.util.player

import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level

/** placement bookkeeping: mode success/failure tracking, quarantine of failing modes, re-place throttling and server-echo confirmation. */
class PlaceTracker {
    /** latency queries that stretch the ack and re-place windows under lag */
    companion object LatencyUtil {
        private const val MAX_FAILURES = 2
        private const val PLACE_ACK_TIMEOUT_TICKS = 20
        private const val REPLACE_DELAY_TICKS = 4

        /** get current latency in ticks */
        fun latencyTicks(player: LocalPlayer): Int {
            val latency = Minecraft.getInstance().connection?.getPlayerInfo(player.uuid)?.latency ?: 0
            // Latency is in milliseconds at 50 ms per tick, with integer division, so 149 ms gives
            // 2 ticks; a missing connection or player entry counts as 0.
            return latency / 50
        }

        /** ticks before the same position may be placed at again, grown with current latency */
        private fun getReplaceDelay(player: LocalPlayer): Int {
            val latencyTicks = latencyTicks(player)
            // With 3 ticks of latency the delay is 4 + 3 * 2 = 10 ticks.
            return REPLACE_DELAY_TICKS + latencyTicks * 2
        }
    }

    /** origin mode per tracked position, used for failure accounting once the placement is scored */
    private class PlacedBlock(val mode: SwapMode, val tick: Int, val strict: Boolean)

    private val placedBlocks = HashMap<BlockPos, PlacedBlock>()
    private val placeTicks = HashMap<BlockPos, Int>()
    private val modeResults = HashMap<SwapMode, Boolean>()
    private val modeFailures = HashMap<SwapMode, Int>()

    /** selects swap mode: allowed flag plus preferDirect hint, minus quarantined modes */
    fun selectMode(allowed: Boolean, preferDirect: Boolean): SwapMode? {
        if (!allowed) return null
        val primary = if (preferDirect) SwapMode.DIRECT else SwapMode.SWAP
        /**
         * Only a recorded failure blocks a mode; both untested (null) and successful modes are
         * returned.
         */
        return when (modeResults[primary]) {
            false -> null
            else -> primary
        }
    }

    /** flips to the opposite mode when the selected one is quarantined */
    fun findAlternateMode(currentMode: SwapMode): SwapMode? {
        val opposite = if (currentMode == SwapMode.SWAP) SwapMode.DIRECT else SwapMode.SWAP
        // The first call yields currentMode itself unless it is quarantined, so the opposite mode
        // is used only then; null when both are quarantined.
        return selectMode(true, currentMode == SwapMode.DIRECT)
            ?: selectMode(true, opposite == SwapMode.DIRECT)
    }

    /** true when a result has been recorded for this mode */
    fun isModeTested(mode: SwapMode): Boolean = modeResults.containsKey(mode)

    /** true when a prior placement with this mode landed successfully */
    fun isModeSuccessful(mode: SwapMode): Boolean = modeResults[mode] == true

    /** true when at least one tracked placement uses a mode whose result is not known yet */
    fun hasTrackedResult(): Boolean = placedBlocks.values.any { modeResults[it.mode] == null }

    /** true when a new placement at pos with mode is allowed */
    fun canPlaceAt(pos: BlockPos, mode: SwapMode, player: LocalPlayer): Boolean {
        // An untested mode may only be tried while nothing is outstanding, so its first result is
        // scored on its own.
        if (modeResults[mode] == null && placedBlocks.isNotEmpty()) {
            return false
        }
        val tick = placeTicks[pos] ?: return true
        // Strictly greater: placed at tick 100 with a delay of 4, the position opens again at tick
        // 105.
        return player.tickCount - tick > getReplaceDelay(player)
    }

    /** records a placement so its success/failure can be scored later */
    fun recordPlacement(pos: BlockPos, mode: SwapMode, playerTick: Int, strict: Boolean) {
        placeTicks[pos] = playerTick
        placedBlocks[pos] = PlacedBlock(mode, playerTick, strict)
    }

    /** stops tracking the placement at pos */
    fun removePlacement(pos: BlockPos) {
        placedBlocks.remove(pos)
    }

    /** scores settled or timed-out placements, and quarantines a mode after repeated failures */
    fun update(level: Level, player: LocalPlayer, onModeFailed: (SwapMode) -> Unit) {
        // Pruned with the same delay canPlaceAt checks, so a dropped entry would already have
        // passed that check.
        placeTicks.values.removeIf { player.tickCount - it > getReplaceDelay(player) }

        if (placedBlocks.isEmpty()) return
        // With 2 ticks of latency the timeout is 20 + 2 * 2 = 24 ticks.
        val ackTimeout = PLACE_ACK_TIMEOUT_TICKS + latencyTicks(player) * 2
        val iterator = placedBlocks.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val pos = entry.key
            val placed = entry.value
            val replaceable = level.getBlockState(pos).canBeReplaced()
            val timedOut = player.tickCount - placed.tick >= ackTimeout
            if (placed.strict) {
                val settled = player.tickCount > placed.tick && !BlockPlacer.awaitingServer(pos)
                // A strict entry stays tracked only while the block is solid, the server echo is
                // still awaited (or no tick has passed yet) and the timeout has not run.
                if (!replaceable && !settled && !timedOut) continue
            } else if (replaceable && !timedOut) {
                continue
            }
            iterator.remove()
            if (!replaceable) {
                // putIfAbsent keeps a recorded failure, so a quarantined mode stays quarantined
                // until clearModeResults; a success also ends the failure streak.
                modeResults.putIfAbsent(placed.mode, true)
                modeFailures.remove(placed.mode)
                continue
            }
            val failures = (modeFailures[placed.mode] ?: 0) + 1
            modeFailures[placed.mode] = failures
            // Failures count in a row; with a limit of 2 the second one quarantines, and the
            // callback fires once per quarantine.
            if (failures >= MAX_FAILURES && modeResults[placed.mode] != false) {
                modeResults[placed.mode] = false
                onModeFailed(placed.mode)
            }
        }
    }

    /** clears tracked placements and their timestamps */
    fun clearPlacements() {
        // Mode results survive this; only clearModeResults resets them.
        placedBlocks.clear()
        placeTicks.clear()
    }

    /** reset mode quarantine results */
    fun clearModeResults() {
        modeResults.clear()
        modeFailures.clear()
    }
}
