/*
 * Posts a chat explanation when the player dies holding a totem or within a second of the last
 * totem pop, picking the cause from the pop gap and the latency estimate.
 */
package dev.delicate.util.player

import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.item.Items
import dev.delicate.command.CommandManager
import dev.delicate.util.combat.CombatLatencyTracker

/**
 * Explains a death that happened with a totem in hand or shortly after a
 * totem pop.
 */
object DeathReporter {
    fun reportDeath(player: LocalPlayer) {
        val inHand = player.offhandItem.`is`(Items.TOTEM_OF_UNDYING)
                || player.mainHandItem.`is`(Items.TOTEM_OF_UNDYING)
        val lastPop = OffhandTotemSwapper.lastPopTime
        // -1 marks that no pop was recorded, since a lastPopTime of 0 or less counts as unset.
        val msSincePop = if (lastPop > 0) System.currentTimeMillis() - lastPop else -1L
        val rtt = CombatLatencyTracker.estimatedLatency.toLong()
        // Bail out unless a totem is held or the pop falls within POP_WINDOW_MS; 1500 ms after a
        // pop with empty hands reports nothing.
        if (!inHand && (msSincePop < 0 || msSincePop > POP_WINDOW_MS)) return

        val poppedWhen = if (msSincePop >= 0) "${msSincePop}ms after your last pop" else "with no pop before it"
        val why = when {
            // A gap no longer than the ping, such as 80 ms against 120 ms, blames latency even
            // with a totem in hand.
            msSincePop in 0..rtt ->
                "the hit beat the swap to the server: your ping is longer than the gap between pops"

            inHand -> "the server had no totem in your hand yet, though the client showed one"
            else -> "the next totem had not gone in yet"
        }
        CommandManager.sendChatMessage("§cDied $poppedWhen, ping ${rtt}ms: $why")
    }

    private const val POP_WINDOW_MS = 1000L
}
