package dev.delicate.util.player

import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level

/**
 * Finds out, per server, which scheme it accepts for cells placed in the air.
 * A scheme stays usable until the server has refused it [REFUSALS] times in a row.
 */
class AirTrial {
    private class Sent(val click: AirClick, val tick: Int, val shown: Boolean)

    /** Air cells sent and not yet judged, with the scheme and tick they were sent with. */
    private val pending = HashMap<BlockPos, Sent>()

    /** When each air cell was last clicked, to hold back a retry until an answer could have come back. */
    private val clicked = HashMap<BlockPos, Int>()

    /** One server answer per scheme. */
    private val verdicts = HashMap<AirClick, Boolean>()

    /** Consecutive refusals per scheme. */
    private val refusals = HashMap<AirClick, Int>()

    /**
     * E.g. a latency of 120 ms gives 2 ping ticks, 8 answer ticks and a settle of 24.
     */
    companion object {
        /** Refusals in a row before a scheme is taken out. */
        private const val REFUSALS = 2

        /** Ticks to wait before an unanswered cell is judged anyway, on top of twice the ping. */
        private const val SETTLE = 20

        /** Ticks to give the answer back, on top of twice the ping. */
        private const val ANSWER_SPARE = 4

        /** The player's latency, in ticks. */
        fun pingTicks(player: LocalPlayer): Int =
            (Minecraft.getInstance().connection?.getPlayerInfo(player.uuid)?.latency ?: 0) / 50

        /** How long must pass before a cell may be clicked again. */
        private fun answerTicks(player: LocalPlayer): Int = ANSWER_SPARE + pingTicks(player) * 2
    }

    /** The scheme asked for, or null when disabled or the server has refused it. */
    fun click(enabled: Boolean, direct: Boolean): AirClick? {
        if (!enabled) return null
        val scheme = if (direct) AirClick.DIRECT else AirClick.SWAP
        // Only a recorded refusal blocks a scheme; an unanswered one is still returned.
        return if (verdicts[scheme] == false) null else scheme
    }

    /**
     * The preferred scheme unless the server has refused it, otherwise the other
     * one, and null when both have been refused.
     */
    fun usable(preferred: AirClick): AirClick? {
        val other = if (preferred == AirClick.SWAP) AirClick.DIRECT else AirClick.SWAP
        return click(true, preferred == AirClick.DIRECT) ?: click(true, other == AirClick.DIRECT)
    }

    fun answered(click: AirClick) = verdicts[click] != null

    /** Whether the server has accepted a placement with this scheme. */
    fun kept(click: AirClick) = verdicts[click] == true

    fun onTrial(): Boolean = pending.values.any { verdicts[it.click] == null }

    /**
     * Whether a cell may be clicked with this scheme right now. An unanswered
     * scheme waits while other cells are still pending, and a cell is not clicked
     * again until an answer could have come back.
     */
    fun mayClick(pos: BlockPos, click: AirClick, player: LocalPlayer): Boolean {
        // An untested scheme goes out one cell at a time, so each answer can be pinned to it.
        if (verdicts[click] == null && pending.isNotEmpty()) return false
        val at = clicked[pos] ?: return true
        return player.tickCount - at > answerTicks(player)
    }

    fun sent(pos: BlockPos, click: AirClick, tick: Int, shown: Boolean) {
        // clicked outlives pending, so a cell removed by dug() is still held back from a retry.
        clicked[pos] = tick
        pending[pos] = Sent(click, tick, shown)
    }

    fun dug(pos: BlockPos) {
        pending.remove(pos)
    }

    /**
     * Reads the server's answer to anything sent in the air.
     *
     * A cell that is no longer replaceable counts as accepted; one that is still
     * empty when judged counts as refused.
     *
     * [refused] fires only when a scheme is taken out.
     */
    fun judge(level: Level, player: LocalPlayer, refused: (AirClick) -> Unit) {
        // Pruned before the early return, so old clicks expire even while nothing is pending.
        clicked.values.removeIf { player.tickCount - it > answerTicks(player) }
        if (pending.isEmpty()) return
        val settle = SETTLE + pingTicks(player) * 2

        val done = pending.entries.iterator()
        while (done.hasNext()) {
            val (pos, it) = done.next()
            // Still replaceable means nothing has been placed there yet.
            val taken = level.getBlockState(pos).canBeReplaced()
            val given = player.tickCount - it.tick >= settle

            // Shown cells are judged once the server has answered; others once filled or settled.
            val hold = if (it.shown) {
                // At least one tick must pass before the placer's own server wait is trusted.
                player.tickCount > it.tick && !BlockPlacer.awaitingServer(pos)
                        || taken || given
            } else {
                !taken || given
            }
            if (!hold) continue
            done.remove()

            if (!taken) {
                // putIfAbsent keeps an earlier refusal; an acceptance also resets the count, so
                // only refusals in a row add up.
                verdicts.putIfAbsent(it.click, true)
                refusals.remove(it.click)
                continue
            }

            val beaten = (refusals[it.click] ?: 0) + 1
            refusals[it.click] = beaten
            // refused fires once per scheme until forgetServer() clears the verdicts.
            if (beaten >= REFUSALS && verdicts[it.click] != false) {
                verdicts[it.click] = false
                refused(it.click)
            }
        }
    }

    /** Forgets all sent and clicked cells. */
    fun forgetCells() {
        pending.clear()
        clicked.clear()
    }

    /** Forgets what the server has answered. */
    fun forgetServer() {
        verdicts.clear()
        refusals.clear()
    }
}
