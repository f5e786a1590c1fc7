/*
 * Estimates server ticks per second from the spacing of time-update packets, averaging up to
 * SAMPLE_COUNT samples held in a ring buffer. Separately, it feeds entity-related packets into a
 * ClickRateTracker to report time since the last activity. The PacketSendEvent handler sends time
 * packets to recordTick first, then passes every packet to trackPacket, which resets the tracker,
 * marks it, or records an entity id. onEvent clears all of this state for any event it receives.
 */
package dev.delicate.util

import dev.delicate.event.EventBus
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.mixin.accessor.MoveEntityPacketAccessor
import dev.delicate.mixin.accessor.RotateHeadPacketAccessor
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientboundAnimatePacket
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket
import net.minecraft.network.protocol.game.ClientboundSetTimePacket
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket
import net.minecraft.network.protocol.game.VecDelta

object TpsTracker : EventListener {

    private const val MAX_TPS = 20f
    private const val SAMPLE_COUNT = 5
    private const val MIN_INTERVAL_MS = 50L
    private const val MAX_INTERVAL_MS = 10_000L

    // Ring buffer of the most recent TPS samples
    private val samples = FloatArray(SAMPLE_COUNT)
    private var sampleIndex = 0
    private var sampleCount = 0

    /**
     * 0 means no time packet has been seen since startup or the last reset.
     */
    @Volatile private var lastTickTime = 0L
    @Volatile private var currentTps = MAX_TPS

    fun getTps(): Float = currentTps
    fun hasTpsSamples(): Boolean = sampleCount > 0

    fun getTimeSinceLastTick(): Float {
        val lastTick = lastTickTime
        // Before the first time packet this returns 0 rather than the whole epoch offset.
        if (lastTick == 0L) return 0f
        return (System.currentTimeMillis() - lastTick) / 1000f
    }

    private val activityTracker = ClickRateTracker()

    fun getSecondsSinceActivity(): Float =
        activityTracker.computeDelay(System.currentTimeMillis()) / 1000f

    fun registerListeners() {
        EventBus.register<PacketSendEvent>(priority = 200) { event ->
            val packet = event.packet

            if (packet is ClientboundSetTimePacket) {
                recordTick()
            }
            trackPacket(packet)
        }
    }

    private fun recordTick() {
        val now = System.currentTimeMillis()
        val previous = lastTickTime
        lastTickTime = now
        // The first packet only sets the baseline, since there is no earlier packet to measure an
        // interval from.
        if (previous == 0L) return

        val intervalMs = now - previous
        // Intervals below 50 ms or above 10 s are dropped. The baseline has already moved, so the
        // next interval is measured from this packet.
        if (intervalMs !in MIN_INTERVAL_MS..MAX_INTERVAL_MS) return

        // 20 divided by the interval in seconds: 1000 ms gives 20, 2000 ms gives 10, and 500 ms
        // gives 40, which is clamped to 20.
        samples[sampleIndex] = (MAX_TPS / (intervalMs / 1000f)).coerceIn(0f, MAX_TPS)
        sampleIndex = (sampleIndex + 1) % SAMPLE_COUNT
        if (sampleCount < SAMPLE_COUNT) sampleCount++

        var sum = 0f
        // Only filled slots are averaged: samples 20 and 10 give 30 / 2 = 15. Once the buffer is
        // full, the oldest slot is overwritten.
        for (index in 0 until sampleCount) {
            sum += samples[index]
        }
        currentTps = sum / sampleCount
    }

    private fun trackPacket(packet: Packet<*>) {
        when (packet) {
            is ClientboundRemoveEntitiesPacket,
            is ClientboundForgetLevelChunkPacket,
            is ClientboundPlayerPositionPacket -> {
                // These packets clear the activity tracker and skip the rest of the
                // classification.
                activityTracker.reset()
                return
            }
            else -> {}
        }

        val now = System.currentTimeMillis()
        // Activity packets mark the time without an entity id. A move packet with no significant
        // movement counts here, while one that moves falls through and is recorded per entity.
        if (packet.isEntityActivity()) {
            activityTracker.setLastMark(now)
            return
        }

        // Packet types not listed here leave the tracker untouched.
        val entityId = when (packet) {
            is ClientboundMoveEntityPacket -> (packet as MoveEntityPacketAccessor).entityId
            is ClientboundRotateHeadPacket -> (packet as RotateHeadPacketAccessor).entityId
            is ClientboundTeleportEntityPacket -> packet.id()
            is ClientboundSetEntityMotionPacket -> packet.id()
            else -> return
        }

        activityTracker.record(entityId, now)
    }

    private fun Packet<*>.isEntityActivity() = when (this) {
        is ClientboundMoveEntityPacket -> !hasSignificantMovement()
        is ClientboundEntityPositionSyncPacket,
        is ClientboundSetEntityDataPacket,
        is ClientboundEntityEventPacket,
        is ClientboundAnimatePacket -> true
        else -> false
    }

    private fun ClientboundMoveEntityPacket.hasSignificantMovement(): Boolean {
        // With no position, the packet is significant only if it carries rotation, so a packet
        // with neither is false.
        if (!hasPosition()) return hasRotation()

        // Linear is significant if any axis delta is nonzero, and Stepped if any step is. Any
        // other VecDelta kind is treated as significant.
        return when (val positionDelta = positionDelta) {
            is VecDelta.Linear ->
                positionDelta.xa().hasNonZeroDelta(positionDelta.ya(), positionDelta.za())
            is VecDelta.Stepped ->
                positionDelta.steps().any { it.xa().hasNonZeroDelta(it.ya(), it.za()) }
            else -> true
        }
    }

    /**
     * Returns true if any of the three deltas is nonzero, e.g. (0, 0, 1) is true and (0, 0, 0) is
     * false.
     */
    private fun Short.hasNonZeroDelta(y: Short, z: Short) = this != ZERO || y != ZERO || z != ZERO

    private const val ZERO = 0.toShort()

    override fun onEvent(event: GameEventType) {
        // Every GameEventType delivered here resets the state, with no check on the kind of event.
        lastTickTime = 0L
        sampleIndex = 0
        sampleCount = 0
        currentTps = MAX_TPS
        samples.fill(0f)
        activityTracker.reset()
    }
}
