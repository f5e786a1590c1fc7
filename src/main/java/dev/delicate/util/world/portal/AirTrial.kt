package dev.delicate.util.world.portal

import dev.delicate.util.player.AirClick
import dev.delicate.util.player.BlockPlacer
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level

/** Learns, server by server, whether the server lets you place blocks against nothing but the sky. */
internal class AirTrial {

    // Where a trial block was sent, which way it was placed and on which tick.
    private class Sent(val click: AirClick, val tick: Int)

    private val pending = HashMap<BlockPos, Sent>()
    private val clicked = HashMap<BlockPos, Int>() // one click per cell, heard or not
    private val verdicts = HashMap<AirClick, Boolean>()
    private val refusals = HashMap<AirClick, Int>()

    /** The way to place into air, or null when disabled or the server has refused that way. */
    fun click(enabled: Boolean, direct: Boolean): AirClick? {
        if (!enabled) return null
        val click = if (direct) AirClick.DIRECT else AirClick.SWAP
        return if (verdicts[click] == false) null else click
    }

    /** Whether this way of placing already has a verdict. */
    fun answered(click: AirClick): Boolean = verdicts[click] != null

    /** Whether any sent block still waits for a verdict on its way of placing. */
    fun onTrial(): Boolean = pending.values.any { verdicts[it.click] == null }

    /** An untried way waits while trials are pending; otherwise a cell may be clicked again once its answer is overdue. */
    fun mayClick(pos: BlockPos, click: AirClick, player: LocalPlayer): Boolean {
        // An unjudged way is not tried again while any trial is out.
        if (verdicts[click] == null && pending.isNotEmpty()) return false
        val clickedAt = clicked[pos] ?: return true
        return player.tickCount - clickedAt > answerTicks(player)
    }

    fun sent(pos: BlockPos, click: AirClick, tick: Int, shown: Boolean) {
        clicked[pos] = tick
        // Only a shown placement is a trial; an unshown one just holds the cell.
        if (shown) pending[pos] = Sent(click, tick)
    }

    /** A dug cell no longer counts as a trial. */
    fun dug(pos: BlockPos) {
        pending.remove(pos)
    }

    fun judge(level: Level, player: LocalPlayer, say: (String) -> Unit) {
        // Dropping overdue clicks lets mayClick allow those cells again.
        clicked.values.removeIf { player.tickCount - it > answerTicks(player) }
        if (pending.isEmpty()) return
        // Past this many ticks, no answer is coming.
        val patience = SETTLE + 2 * pingTicks(player)
        val it = pending.entries.iterator()
        while (it.hasNext()) {
            val (pos, sent) = it.next()
            // A cell that is replaceable again means the block was taken back, which counts as a
            // refusal.
            val shed = level.getBlockState(pos).canBeReplaced()
            val settled = player.tickCount > sent.tick && !BlockPlacer.awaitingServer(pos)
            // A trial stays pending only while its block still stands, the server has not settled
            // the cell, and patience has not run out. A block still standing after that counts as
            // accepted.
            if (!shed && !settled && player.tickCount - sent.tick < patience) continue
            it.remove()
            if (!shed) {
                // putIfAbsent keeps an earlier verdict, a refusal included. Clearing the count
                // means refusals must come in a row to reach REFUSALS.
                verdicts.putIfAbsent(sent.click, true)
                refusals.remove(sent.click)
                continue
            }
            val count = (refusals[sent.click] ?: 0) + 1
            refusals[sent.click] = count
            if (count >= REFUSALS && verdicts[sent.click] != false) {
                verdicts[sent.click] = false // sticky: a later success does not revert it
                say("The server won't take blocks placed in mid-air, so it's building against other blocks instead.")
            }
        }
    }

    /** A new run starts with the same verdicts. */
    fun forgetCells() {
        pending.clear()
        clicked.clear()
    }

    fun forgetServer() {
        verdicts.clear()
        refusals.clear()
    }

    companion object {
        private const val REFUSALS = 2   // refused placements before a way of placing is judged refused
        private const val SETTLE = 20    // ticks past which no answer is coming
        private const val ANSWER_SPARE = 4 // ticks of patience for the clock's own jitter

        /** The player's latency, in ticks. */
        fun pingTicks(player: LocalPlayer): Int = Minecraft.getInstance().connection
            ?.getPlayerInfo(player.uuid)?.latency?.let { it / 50 } ?: 0

        // Ticks allowed for a click's answer: a spare margin plus twice the ping.
        private fun answerTicks(player: LocalPlayer) = ANSWER_SPARE + 2 * pingTicks(player)
    }
}
