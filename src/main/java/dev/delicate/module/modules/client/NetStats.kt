/*
 * Watches the client's own connection and draws a small HUD readout of movement traffic. Outgoing
 * movement packets are counted as they are sent, and each one with a position updates the last
 * sent position. The tick handler takes that count and derives the budget from it. Incoming
 * position packets are counted as corrections, each with its distance from the last sent position.
 * Packet handlers write to atomics and volatile fields, and the tick and render handlers read
 * them. reset() clears all of this state and runs on enable, on disable and on every handled game
 * event.
 */
package dev.delicate.module.modules.client

import dev.delicate.event.GameEventType
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.gui.font.drawGuiText
import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.IntSetting
import java.util.concurrent.atomic.AtomicInteger
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.world.entity.Relative

/**
 * Read-only readout of the outgoing movement packet rate, the movement budget
 * derived from it, and the position corrections the server sends back.
 *
 * This module does no spoofing; it only watches the traffic on the connection.
 */
class NetStats : Module(
    name = "NetStats",
    description = "Shows the vanilla movement budget, your packet rate and how often the server corrects you",
    category = ModuleCategory.CLIENT,
    0,
) {
    val showHud: BooleanSetting = boolSetting("Show Hud", "Draw the readout", true)
    val hudX: IntSetting = intSetting("Hud X", "Left edge of the readout", 4, 0, 400)
    val hudY: IntSetting = intSetting("Hud Y", "Top edge of the readout", 120, 0, 400)
    val warnChat: BooleanSetting = boolSetting("Warn In Chat", "Print a line to the action bar on every correction", false)
    val ignoreJoin: IntSetting = intSetting(
        "Join Grace",
        "Seconds after joining where corrections are not counted",
        3, 0, 30,
    )

    /**
     * Filled by the packet handler and emptied once per tick by the tick handler, so it holds the
     * number of packets sent since the last tick.
     */
    private val movesThisTick = AtomicInteger(0)
    private val corrections = AtomicInteger(0)
    private val received = AtomicInteger(0)
    /**
     * Last position sent to the server. It only has meaning once haveSent is true.
     */
    @Volatile private var sentX = 0.0
    @Volatile private var sentY = 0.0
    @Volatile private var sentZ = 0.0
    @Volatile private var haveSent = false
    /**
     * -1.0 means the last correction was relative or came before any position was sent, and
     * lines() then shows "last relative".
     */
    @Volatile private var lastCorrection = -1.0
    @Volatile private var lastRelative = false
    @Volatile private var pendingWarn = false
    @Volatile private var lastKick: String? = null

    /**
     * Recomputed on every tick and read by the HUD. peakN and cliffHits only grow until reset().
     */
    private var rawN = 0
    private var effectiveN = 0
    private var peakN = 0
    private var cliffHits = 0
    private var budget = 0.0f
    private var gliding = false
    private var enabledAt = 0L
    /**
     * Correction count that the tick handler last acted on. A difference from corrections shows
     * that new corrections came in.
     */
    private var seenCorrections = 0

    override fun onEnable() {
        reset()
        enabledAt = System.currentTimeMillis()
        onEvent<PacketReplaceEvent> { event ->
            val p = event.packet
            if (p is ServerboundMovePlayerPacket) {
                movesThisTick.incrementAndGet()
                if (p.hasPosition()) {
                    // The 0.0 arguments are fallbacks for packets without a position, which
                    // hasPosition() has already excluded.
                    sentX = p.getX(0.0)
                    sentY = p.getY(0.0)
                    sentZ = p.getZ(0.0)
                    haveSent = true
                }
            }
        }
        onEvent<PacketReceiveEvent> { event ->
            received.incrementAndGet()
            when (val p = event.packet) {
                is ClientboundPlayerPositionPacket -> onCorrection(p)
                is ClientboundDisconnectPacket -> lastKick = keyOf(p.reason())
            }
        }
        onEvent<MinecraftTickEvent> {
            // getAndSet reads the count and zeroes it in one step, so a packet counted during the
            // swap goes into the next tick.
            rawN = movesThisTick.getAndSet(0)
            // With 7 packets in one tick (above CLIFF = 5), n becomes 1 and cliffHits goes up.
            // With 4 packets, n stays 4, so the budget is 400 on the ground or 1200 while gliding.
            effectiveN = if (rawN > CLIFF) {
                cliffHits++
                1
            } else rawN
            if (rawN > peakN) peakN = rawN
            gliding = mc.player?.isFallFlying == true
            val perMove = if (gliding) GLIDING_ALLOWANCE else GROUND_ALLOWANCE
            budget = perMove * effectiveN
            val seen = corrections.get()
            if (seen != seenCorrections) {
                seenCorrections = seen
                // Several corrections within one tick produce a single action-bar message carrying
                // the latest count.
                if (warnChat.value && pendingWarn) {
                    pendingWarn = false
                    mc.player?.sendOverlayMessage(Component.literal("NetStats: correction #" + seen))
                }
            }
        }
        onEvent<HudRenderEvent> { e ->
            if (!showHud.value) return@onEvent
            val font: Font = mc.font
            var y = hudY.value
            for ((line, color) in lines()) {
                drawGuiText(e.graphics, font, line, hudX.value, y, color)
                y += font.lineHeight + 1
            }
        }
    }

    private fun onCorrection(p: ClientboundPlayerPositionPacket) {
        // Corrections inside the grace window are neither counted nor shown. With Join Grace 3,
        // anything within 3000 ms of enabledAt is dropped.
        if (System.currentTimeMillis() - enabledAt < ignoreJoin.value * 1000L) return
        val rel = p.relatives()
        // If any axis is relative, the whole correction counts as relative and no distance is
        // computed.
        lastRelative = rel.contains(Relative.X) || rel.contains(Relative.Y) || rel.contains(Relative.Z)
        val delta = if (!lastRelative && haveSent) {
            val pos = p.change().position()
            val dx = pos.x - sentX
            val dy = pos.y - sentY
            val dz = pos.z - sentZ
            // Straight-line gap between the server's position and the last sent one. For example,
            // sent (0, 64, 0) and received (3, 64, 4) gives 5.00.
            kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
        } else -1.0
        lastCorrection = delta
        corrections.incrementAndGet()
        pendingWarn = true
    }

    private fun lines(): List<Pair<String, Int>> {
        val seen = corrections.get()
        // The minutes > 0.01 check keeps the rate at 0 for the first 600 ms, so the per-minute
        // figure does not spike early on.
        val minutes = (System.currentTimeMillis() - enabledAt).coerceAtLeast(1L) / 60000.0
        val rate = if (minutes > 0.01) seen / minutes else 0.0
        val nColor = if (rawN > CLIFF) C_BAD else C_OK
        val cliffColor = if (cliffHits > 0) C_BAD else C_DIM
        val corrColor = if (seen > 0) C_WARN else C_OK
        val out = ArrayList<Pair<String, Int>>(6)
        out.add("NetStats" to C_HEAD)
        out.add(("  packets/tick " + rawN + " (n=" + effectiveN + ", peak " + peakN + ")") to nColor)
        out.add(("  budget " + String.format("%.0f", budget) + " sq  " + (if (gliding) "gliding" else "grounded")) to C_OK)
        out.add(("  cliff hits " + cliffHits) to cliffColor)
        // Shows the received-packet count while there are no corrections. After that it shows the
        // rate together with either the last distance in blocks or "relative".
        val corr = if (seen == 0) {
            "  corrections 0  (rx " + received.get() + ")"
        } else if (lastCorrection >= 0.0) {
            "  corrections " + seen + " (" + String.format("%.2f", rate) + "/min) last " +
                String.format("%.2f", lastCorrection) + "b"
        } else {
            "  corrections " + seen + " (" + String.format("%.2f", rate) + "/min) last relative"
        }
        out.add(corr to corrColor)
        // Stays on screen until the next reset().
        lastKick?.let { out.add(("  last kick " + it) to C_BAD) }
        return out
    }

    /**
     * For a translatable reason, returns the translation key. Otherwise it returns the component's
     * rendered string.
     */
    private fun keyOf(text: Component): String {
        val contents = text.contents
        return when (contents) {
            is TranslatableContents -> contents.key
            else -> text.string
        }
    }

    private fun reset() {
        movesThisTick.set(0)
        corrections.set(0)
        received.set(0)
        haveSent = false
        lastCorrection = -1.0
        lastRelative = false
        pendingWarn = false
        lastKick = null
        rawN = 0
        effectiveN = 0
        peakN = 0
        cliffHits = 0
        budget = 0f
        seenCorrections = 0
        // Setting enabledAt here also restarts the join grace window and the correction-rate clock
        // whenever handleEvent triggers a reset.
        enabledAt = System.currentTimeMillis()
    }

    override fun onDisable() {
        reset()
    }

    /**
     * Any game event type passed in clears every statistic.
     */
    override fun handleEvent(event: GameEventType) {
        reset()
    }

    /**
     * The budget for a tick is the per-move allowance multiplied by n, where n is the tick's
     * packet count, or 1 above CLIFF.
     */
    private companion object {
        /** Above this many move packets per tick, n counts as 1. */
        const val CLIFF = 5
        /** Allowance per move on the ground. */
        const val GROUND_ALLOWANCE = 100f
        /** Allowance per move while the client reports gliding. */
        const val GLIDING_ALLOWANCE = 300f
        /**
         * HUD text colours, given as packed ARGB values with full alpha.
         */
        const val C_HEAD = 0xFFFFFFFF.toInt()
        const val C_OK = 0xFF80FF80.toInt()
        const val C_DIM = 0xFF9A9A9A.toInt()
        const val C_WARN = 0xFFFFD24A.toInt()
        const val C_BAD = 0xFFFF5555.toInt()
    }
}
