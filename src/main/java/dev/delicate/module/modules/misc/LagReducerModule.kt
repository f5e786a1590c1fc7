/*
 * Cancels selected cosmetic incoming packets, optionally only while the server tick rate is low,
 * and can report how many it dropped. onEnable resets the counter and registers two handlers.
 * tickReport runs on each MinecraftStopEvent: it recomputes the volatile filtering flag from
 * TpsTracker, then posts the report. filterPacket reads that flag on each PacketReceiveEvent,
 * cancels matching packets and counts them. The counter is shared by both handlers and is cleared
 * by onEnable, onDisable and handleEvent.
 */
package dev.delicate.module.modules.misc

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.TpsTracker
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundAnimatePacket
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket
import net.minecraft.network.protocol.game.ClientboundSoundPacket
import java.util.concurrent.atomic.AtomicInteger

class LagReducerModule : Module(
    name = "LagReducer",
    description = "Drops cosmetic packets to survive laggy areas",
    category = ModuleCategory.MISC,
    0
) {
    private companion object {
        const val REPORT_INTERVAL_MS = 60000L
    }

    val particles = boolSetting("Particles", "Drop particle effects", true)
    val levelEvents = boolSetting("Level Events", "Drop block break effects, door sounds and the like", true)

    val sounds =
        boolSetting("Sounds", "Drop sound effects. Costs combat cues", false)
    val animations =
        boolSetting("Animations", "Drop swing and hurt animations. Costs combat cues", false)

    val onlyWhenLagging = boolSetting("Only When Lagging", "Filter only while the server is behind", true)
    val tpsThreshold = floatSetting(
        "TPS Threshold",
        "Server tick rate below which filtering starts",
        default = 15f,
        min = 1f,
        max = 20f
    )

    val report = boolSetting("Report", "Say how much was dropped, once a minute", false)

    /**
     * Counts cancelled packets since the last report or reset. It keeps growing while a report is
     * held back by the interval.
     */
    private val droppedCount = AtomicInteger(0)
    private var lastReportTime = 0L

    @Volatile
    private var filtering = false

    override fun onEnable() {
        droppedCount.set(0)
        lastReportTime = System.currentTimeMillis()
        // With lag-only mode on, filtering stays off until tickReport first sees a TPS below the
        // threshold.
        filtering = !onlyWhenLagging.value
        EventBus.register(this, MinecraftStopEvent::class) { tickReport(it) }
        EventBus.register(this, PacketReceiveEvent::class) { filterPacket(it) }
    }

    override fun onDisable() {
        droppedCount.set(0)
        filtering = false
    }

    override fun handleEvent(e: GameEventType) {
        // Any game event discards the pending count, so those drops never appear in a report.
        droppedCount.set(0)
    }

    private fun tickReport(e: MinecraftStopEvent) {
        // With the threshold at 15, a TPS of 12 turns filtering on and a TPS of 15 or more turns
        // it off. With no TPS samples yet, filtering stays off.
        filtering = if (!onlyWhenLagging.value) true
        else TpsTracker.hasTpsSamples() && TpsTracker.getTps() < tpsThreshold.value

        if (!report.value) return
        val dropped = droppedCount.get()
        // Returning here leaves lastReportTime untouched, so after a quiet spell longer than the
        // interval the first drop can be reported at once.
        if (dropped == 0) return

        val now = System.currentTimeMillis()
        if (now - lastReportTime < REPORT_INTERVAL_MS) return
        lastReportTime = now
        // getAndSet is used instead of reusing dropped, so packets counted after the earlier get
        // are included and not lost by the reset.
        val total = droppedCount.getAndSet(0)
        mc.player?.sendSystemMessage(
            Component.literal("[LagReducer] dropped $total packets")
        )
    }

    private fun filterPacket(e: PacketReceiveEvent) {
        if (!filtering) return
        val drop = when (e.packet) {
            is ClientboundLevelParticlesPacket -> particles.value
            is ClientboundLevelEventPacket -> levelEvents.value
            is ClientboundSoundPacket -> sounds.value
            is ClientboundAnimatePacket -> animations.value
            else -> false
        }
        if (!drop) return
        e.cancelled = true
        droppedCount.incrementAndGet()
    }
}
