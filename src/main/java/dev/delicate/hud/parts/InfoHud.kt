/*
 * Builds a list of client and server statistics, one row per enabled toggle, in a fixed order.
 * Each measure call rebuilds every row from the client, the connection and TpsTracker, then sizes
 * the element. renderContent draws that same buffer. TPS and ping values are mapped onto a 0-to-1
 * gradient input for their color. sessionStart is the only state kept between calls; it holds when
 * the player entered the current world.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.hud.HudElement.LabelTable
import dev.delicate.module.Module
import dev.delicate.util.FloatFormatter
import dev.delicate.util.TpsTracker
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.entity.player.Player
import kotlin.math.sqrt

/**
 * Small client info block — FPS, TPS, tick delay, online players, movement speed,
 * ping, the server brand, and the session uptime.
 * Most rows are off by default; each is toggled individually.
 * Anchored bottom-right by default.
 */
class InfoHud(module: Module) : HudElement(
    module,
    "info",
    "Info",
    HudEditor.HorizontalAlign.RIGHT,
    HudEditor.VerticalAlign.BOTTOM,
    4,
    4,
) {
    private val showFps = booleanSetting("FPS", "Show the frame rate", true, false)
    private val showTps = booleanSetting("TPS", "Show the server tick rate", true, false)
    private val showTickTime = booleanSetting("Tick Time", "Show how long ago the server last ticked", false, false)
    private val showPlayers = booleanSetting("Players", "Show the online player count", false, false)
    private val showSpeed = booleanSetting("Speed", "Show how fast you are moving", false, false)
    /**
     * Index 0 means blocks per second and index 1 means km/h. The choice is compared against 1
     * when the speed row is built.
     */
    private val speedUnit = enumSetting("Speed Unit", listOf("Blocks/s", "km/h"), 0, "Which unit the speed row uses", false)
    private val showPing = booleanSetting("Ping", "Show your latency to the server", true, false)
    private val showServerBrand = booleanSetting("Server Brand", "Show what the server reports itself as", false, false)
    private val showSessionTime = booleanSetting("Session Time", "Show how long you have been in this world", false, false)

    private val buffer = LabelTable()
    /**
     * A value of 0 means no session has started. Only formatSessionTime changes this field: it
     * sets it while a level exists and clears it when there is none.
     */
    private var sessionStart = 0L

    override fun measure(font: Font) {
        refreshLines()
        sizeToRows(font, buffer)
    }

    override fun renderContent(ctx: GuiGraphicsExtractor, font: Font, context: HudContext) {
        renderRows(ctx, font, context, buffer)
    }

    /** Rebuilds the label/value lines from the enabled rows. */
    private fun refreshLines() {
        // The rows appear in the order of the checks below, whatever order the settings were
        // toggled in.
        buffer.clear()
        if (showFps.value) buffer.addRow("FPS", mc.fps.toString())
        if (showTps.value) {
            if (TpsTracker.hasTpsSamples()) {
                // 20 TPS gives a gradient input of 0, and 15 TPS gives 0.25.
                val tps = TpsTracker.getTps()
                // Gradient input reaches 1.0 at 0 TPS.
                buffer.addRow("TPS", FloatFormatter.formatTenths(tps), rightColor = gradientColor(1f - tps / 20f))
            } else {
                buffer.addRow("TPS", "-")
            }
        }
        if (showTickTime.value) {
            // The tick delay depends on the same sample check as the TPS row, so both rows show
            // "-" until samples exist.
            val delay = if (TpsTracker.hasTpsSamples()) {
                FloatFormatter.formatHundredths(TpsTracker.getTimeSinceLastTick()) + "s"
            } else "-"
            buffer.addRow("Tick", delay)
        }
        // Without a connection this shows 0 rather than "-".
        if (showPlayers.value) buffer.addRow("Players", (mc.connection?.onlinePlayers?.size ?: 0).toString())
        if (showSpeed.value) {
            val player = mc.player
            if (player == null) {
                buffer.addRow("Speed", "-")
            } else {
                val metersPerSecond = getHorizontalSpeed(player)
                // Speed in blocks per second times 3.6 gives km/h. For example, 5 blocks/s becomes
                // 18.0 km/h. The blocks-per-second value carries no unit suffix.
                val value = if (speedUnit.value == 1) {
                    FloatFormatter.formatTenths(metersPerSecond * 3.6f) + " km/h"
                } else {
                    FloatFormatter.formatTenths(metersPerSecond)
                }
                buffer.addRow("Speed", value)
            }
        }
        if (showPing.value) {
            val ping = getPing()
            // A negative value is the -1 that getPing returns when the latency is unknown.
            if (ping < 0) {
                buffer.addRow("Ping", "-")
            } else {
                // The gradient input is the ping divided by 250, so 125ms gives 0.5 and 250ms
                // gives 1.0.
                buffer.addRow("Ping", "${ping}ms", rightColor = gradientColor(ping / 250f))
            }
        }
        if (showServerBrand.value) buffer.addRow("Server", mc.connection?.serverBrand() ?: "-")
        if (showSessionTime.value) buffer.addRow("Session", formatSessionTime())
    }

    /** Latency from the local player's tab-list entry, or -1 when unknown. */
    private fun getPing(): Int {
        // Returns -1 when there is no player, no connection, or no tab-list entry for the player's
        // UUID.
        val player = mc.player ?: return -1
        return mc.connection?.getPlayerInfo(player.uuid)?.latency ?: -1
    }

    /** Formats how long the player has been in the current world. */
    private fun formatSessionTime(): String {
        if (mc.level == null) {
            sessionStart = 0L
            return "-"
        }
        // The timer starts on the first rebuild of this row that finds a level.
        if (sessionStart == 0L) sessionStart = System.currentTimeMillis()

        // Example: 3,725,000 ms is 3725 s, which gives hours 1, minutes 2 and rest 5, shown as
        // "1:02:05". Under an hour, 125 s is shown as "2:05".
        val seconds = (System.currentTimeMillis() - sessionStart) / 1000L
        val hours = seconds / 3600L
        val minutes = seconds % 3600L / 60L
        val rest = seconds % 60L
        return if (hours > 0) {
            "$hours:${minutes.twoDigits()}:${rest.twoDigits()}"
        } else {
            "$minutes:${rest.twoDigits()}"
        }
    }

    /**
     * Pads values below 10 with a leading zero. It is applied to minutes and seconds only; hours
     * are never padded.
     */
    private fun Long.twoDigits(): String {
        return if (this < 10L) "0$this" else this.toString()
    }

    /** Horizontal movement speed in blocks per second, assuming the standard 20 Hz tick rate. */
    private fun getHorizontalSpeed(player: Player): Float {
        // Subtracts the previous tick's position from the current one, which gives the movement in
        // one tick. Vertical movement is ignored.
        val dx = player.x - player.xo
        val dz = player.z - player.zo
        // Example: dx 0.3 and dz 0.4 give 0.5 blocks per tick, which times 20 is 10 blocks/s.
        return (sqrt(dx * dx + dz * dz) * 20.0).toFloat()
    }
}
