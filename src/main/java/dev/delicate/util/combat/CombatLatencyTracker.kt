package dev.delicate.util.combat

import dev.delicate.event.EventBus
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.util.TpsTracker
import net.minecraft.client.Minecraft
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket
import kotlin.math.ceil
import kotlin.math.max

object CombatLatencyTracker : EventListener {
    private val minecraft: Minecraft
        get() = Minecraft.getInstance()

    private var smoothedLatency = Double.NaN
    private var jitter = 0.0
    var speedScale = 1.0f
        private set

    @Volatile
    var lastCorrectionTime = 0L
        private set

    private var sampleCount = 0

    private const val MIN_TPS = 5f
    private const val MAX_LATENCY = 1000L
    private const val MIN_SAMPLES = 3
    private const val SMOOTHING_FACTOR = 0.2
    private const val RECOVERY_STEP = 0.01f
    private const val JITTER_WEIGHT = 3

    fun getSmoothedLatency(): Double = smoothedLatency

    fun getJitter(): Double = jitter

    fun register() {
        EventBus.register(null, PacketSendEvent::class, 0) { onPacket(it) }
    }

    fun recoverSpeed() {
        speedScale = (speedScale + RECOVERY_STEP).coerceAtMost(1f)
    }

    fun getTickDuration(): Double = 1000.0 / TpsTracker.getTps().coerceIn(MIN_TPS, 20f).toDouble()

    fun getPing(): Long {
        val localPlayer = minecraft.player ?: return 0L
        return minecraft.connection
            ?.getPlayerInfo(localPlayer.uuid)
            ?.latency
            ?.toLong()
            ?.coerceIn(0L, MAX_LATENCY)
            ?: 0L
    }

    val estimatedLatency: Double get() {
        val smoothed = smoothedLatency
        return if (sampleCount < MIN_SAMPLES || smoothed.isNaN()) {
            getPing().toDouble()
        } else {
            max(0.0, smoothed - getTickDuration() / 2.0)
        }
    }

    val predictionTicks: Int get() {
        val latency = estimatedLatency
        return (ceil((latency * 2.0 + jitter * JITTER_WEIGHT) / getTickDuration())
            .toInt() + 3)
            .coerceIn(4, 20)
    }

    fun recordSample(sendTime: Long) {
        val sample = (System.currentTimeMillis() - sendTime).toDouble()
        if (sample < 0.0 || sample > MAX_LATENCY) return

        if (!smoothedLatency.isNaN()) {
            jitter += (kotlin.math.abs(sample - smoothedLatency) - jitter) * SMOOTHING_FACTOR
        }

        smoothedLatency = if (smoothedLatency.isNaN()) {
            sample
        } else {
            smoothedLatency + (sample - smoothedLatency) * SMOOTHING_FACTOR
        }

        sampleCount++
    }

    fun applyPenalty(reason: PenaltyReason) {
        speedScale = (speedScale - reason.penalty).coerceAtLeast(0f)
    }

    override fun onEvent(event: GameEventType) {
        reset()
    }

    private fun reset() {
        smoothedLatency = Double.NaN
        jitter = 0.0
        speedScale = 1f
        sampleCount = 0
        lastCorrectionTime = 0L
    }

    private fun applyCorrectionPenalty() {
        applyPenalty(PenaltyReason.CORRECTION)
    }

    private fun onPacket(event: PacketSendEvent) {
        if (event.packet is ClientboundPlayerPositionPacket && minecraft.player != null) {
            lastCorrectionTime = System.currentTimeMillis()
            minecraft.execute(::applyCorrectionPenalty)
        }
    }

    enum class PenaltyReason(val penalty: Float) {
        CORRECTION(0.35f),
        STUCK_CRYSTAL(0.1f)
    }
}
