package dev.delicate.util.combat

import dev.delicate.util.rotation.RotationMath
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

class EntityMotionTracker {
    private var lastEntityId = -1
    private var lastPosition: Vec3? = null
    private var lastPositionTick = 0
    private var lastMoveTick = 0
    var velocity: Vec3 = Vec3.ZERO
        private set

    fun reset() {
        lastEntityId = -1
        lastPosition = null
        velocity = Vec3.ZERO
    }

    fun update(entity: Entity, tick: Int) {
        if (entity.id != lastEntityId) {
            reset()
            lastEntityId = entity.id
        }

        val current = getInterpolatedPosition(entity)
        val previous = lastPosition
        val interval = entity.type.updateInterval().coerceAtLeast(1)

        if (previous == null) {
            lastPosition = current
            lastPositionTick = tick
            lastMoveTick = tick
            return
        }

        if (previous.distanceToSqr(current) > EPSILON) {
            val elapsedTicks = (tick - lastPositionTick).takeIf { it > interval * 2 } ?: interval
            // Implausibly large per-tick steps are treated as teleports
            velocity = current.subtract(previous).scale(1.0 / elapsedTicks)
                .let { step -> if (step.lengthSqr() > MAX_SPEED * MAX_SPEED) Vec3.ZERO else step }
            lastPosition = current
            lastPositionTick = tick
            lastMoveTick = tick
        } else if (tick - lastMoveTick > interval * 2 + 1) {
            velocity = Vec3.ZERO
        }
    }

    fun getLatencyOffset(currentTick: Int): Double =
        ((currentTick - lastMoveTick).coerceIn(0, MAX_DELAY_TICKS) +
            EXTRA_TICKS +
            CombatLatencyTracker.estimatedLatency / CombatLatencyTracker.getTickDuration()
        ).coerceAtMost(MAX_PREDICTION_OFFSET)

    fun predictPosition(ticks: Double): Vec3 = (lastPosition ?: Vec3.ZERO).add(velocity.scale(ticks))

    fun computeAimRotation(origin: Vec3, size: Vec3, eyeHeight: Double, ticks: Double): Pair<Float, Float> {
        val current = predictPosition(ticks).add(0.0, eyeHeight / 2.0, 0.0)
        val future = predictPosition(ticks + 1.0).add(0.0, eyeHeight / 2.0, 0.0)
        val pitch = RotationMath.getAngleTo(origin, current).second
        val yaw = RotationMath.getAngleTo(origin.add(size), future).first
        return yaw to pitch
    }

    companion object {
        private const val EPSILON = 1e-8
        private const val MAX_SPEED = 6.0
        private const val MAX_DELAY_TICKS = 6
        private const val EXTRA_TICKS = 2
        private const val MAX_PREDICTION_OFFSET = 12.0

        fun getInterpolatedPosition(entity: Entity): Vec3 {
            return entity.interpolation.target()?.position() ?: entity.position()
        }
    }
}
