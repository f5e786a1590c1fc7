/*
 * Cancels each sign-editor packet from the server so no editor screen opens, then builds four
 * lines from the settings with placeholders filled from the local player and the clock. Each line
 * is capped after expansion and sent back as a sign update for the same sign, on the client
 * thread. Text is computed when the packet arrives, so time and coordinates reflect that moment.
 */
package dev.delicate.module.modules.misc

import dev.delicate.event.EventBus
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.floor

/**
 * Fills every sign editor the server opens with the configured lines, in place of
 * the editor itself.
 */
class AutoSign :
    Module(
        name = "AutoSign",
        description = "Fills in every sign you place with your text",
        category = ModuleCategory.MISC,
    ) {
    /**
     * fillPlaceholders runs on all four lines, so the tokens work in any of them.
     */
    private val line1 =
        textSetting(
            name = "Line 1",
            description = "First line; <name> <date> <time> <coords> are filled in",
            default = "<name> was here",
            maxLength = 90,
        )
    private val line2 =
        textSetting(
            name = "Line 2",
            description = "Second line",
            default = "<date>",
            maxLength = 90,
        )
    private val line3 =
        textSetting(
            name = "Line 3",
            description = "Third line",
            default = "",
            maxLength = 90,
        )
    private val line4 =
        textSetting(
            name = "Line 4",
            description = "Fourth line",
            default = "Delicate",
            maxLength = 90,
        )

    override fun onEnable() {
        onEvent<PacketReceiveEvent> { onSignOpen(it) }
    }

    private fun fillPlaceholders(text: String): String {
        val player = mc.player
        // Without a player, name and coords become empty strings, so their tokens simply vanish.
        val name = player?.gameProfile?.name() ?: ""
        // Date uses ISO year-month-day form; time is 24-hour hours and minutes.
        val date = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        val time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        // floor rounds toward negative infinity, so x = -3.2 gives block -4, where a plain toInt
        // would give -3.
        val coords =
            if (player == null) {
                ""
            } else {
                "${floor(player.x).toInt()} ${floor(player.y).toInt()} ${floor(player.z).toInt()}"
            }
        return text
            .replace("<name>", name)
            .replace("<date>", date)
            .replace("<time>", time)
            .replace("<coords>", coords)
    }

    private fun sendSignUpdate(
        packet: ClientboundOpenSignEditorPacket,
        lines: List<String>,
    ) {
        // Position and slot are taken from the server's packet so the update targets the very sign
        // the editor was opened for.
        mc.connection?.send(ServerboundSignUpdatePacket(packet.pos(), lines, packet.slot()))
    }

    private companion object {
        /** Longest line sent in the sign update. */
        const val MAX_LINE_LENGTH = 384
    }

    private fun onSignOpen(event: PacketReceiveEvent) {
        val packet = event.packet as? ClientboundOpenSignEditorPacket ?: return
        // Swallow the editor and fill the sign through the update packet instead.
        event.cancelled = true
        // Lines are expanded and capped in order, giving exactly four strings for the update
        // packet.
        val lines =
            listOf(line1, line2, line3, line4)
                .map { fillPlaceholders(it.value).take(MAX_LINE_LENGTH) }
        mc.execute { sendSignUpdate(packet, lines) }
    }
}
