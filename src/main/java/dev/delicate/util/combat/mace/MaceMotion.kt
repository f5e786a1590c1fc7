/*
 * Predicts player motion one tick at a time with Minecraft-style constants: a look vector from yaw
 * and pitch, a glide step that bends velocity toward that look direction, gravity with air drag,
 * and caps on fall speed and the fall multiplier. Every function is pure and returns a new value;
 * directionFromRotation can supply the lookDirection or direction vector the other functions take.
 */
package dev.delicate.util.combat.mace

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sqrt
import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3

object MaceMotion {

    private const val DEG_TO_RAD = (Math.PI / 180.0F).toFloat()

    private const val SQUARE_FACTOR = 0.75

    private const val BOUNCE_DAMPING = -0.1

    private const val SLIDE_FACTOR = 0.04

    private const val SLIDE_BOOST = 3.2

    private const val STEER_RATE = 0.1

    private const val HORIZONTAL_DRAG = 0.99F.toDouble()

    private const val VERTICAL_DRAG = 0.98F.toDouble()

    private const val AIR_DRAG = 0.91F.toDouble()

    private const val SECOND_VERTICAL_DRAG = 0.98F.toDouble()

    private const val BLEND_WEIGHT = 0.1

    private const val OVERSHOOT = 1.5

    private const val HALF_WEIGHT = 0.5

    private const val MIN_FALL_SPEED = 0.01

    private const val LOW_FALL_THRESHOLD = -0.5

    // Unit look vector for the given yaw and pitch in degrees.
    fun directionFromRotation(yaw: Float, pitch: Float): Vec3 {
        val pitchRad = pitch * DEG_TO_RAD
        // Yaw is negated so yaw 0 points to +z and yaw 90 to -x; pitch 90 gives y = -1.
        val yawRad = -yaw * DEG_TO_RAD
        val cosYaw = Mth.cos(yawRad)
        val sinYaw = Mth.sin(yawRad)
        val cosPitch = Mth.cos(pitchRad)
        val sinPitch = Mth.sin(pitchRad)
        return Vec3((sinYaw * cosPitch).toDouble(), (-sinPitch).toDouble(), (cosYaw * cosPitch).toDouble())
    }

    // One tick of elytra-style glide motion steered along the look direction.
    fun simulateFall(
        motion: Vec3,
        lookDirection: Vec3,
        playerPitch: Float,
        fallMultiplier: Double,
    ): Vec3 {
        val pitchRad = playerPitch * DEG_TO_RAD
        // This is zero when looking straight up or down, so each branch that divides by it is
        // skipped.
        val horizontal = sqrt(lookDirection.x * lookDirection.x + lookDirection.z * lookDirection.z)
        val horizontalSpeed = motion.horizontalDistance()
        // Equals cos² of pitch: 1 when level, 0 when vertical. When level the gravity term is
        // fallMultiplier * -0.25.
        val hypot = Mth.square(cos(pitchRad.toDouble()))
        var x = motion.x
        var y = motion.y + fallMultiplier * (-1.0 + hypot * SQUARE_FACTOR)
        var z = motion.z
        if (y < 0.0 && horizontal > 0.0) {
            // A negative y makes this positive, turning part of the descent into forward speed.
            // With y = -0.5 and hypot = 1, correction is 0.05 and y becomes -0.45.
            val correction = y * BOUNCE_DAMPING * hypot
            x += correction * lookDirection.x / horizontal
            y += correction
            z += correction * lookDirection.z / horizontal
        }
        // Negative pitch means looking up: horizontal speed is traded for lift at 3.2 times the
        // amount removed.
        if (pitchRad < 0.0F && horizontal > 0.0) {
            val slide = horizontalSpeed * -Mth.sin(pitchRad) * SLIDE_FACTOR
            x -= slide * lookDirection.x / horizontal
            y += slide * SLIDE_BOOST
            z -= slide * lookDirection.z / horizontal
        }
        if (horizontal > 0.0) {
            // Moves horizontal velocity 10% of the way toward the look direction at the current
            // horizontal speed.
            x += (lookDirection.x / horizontal * horizontalSpeed - x) * STEER_RATE
            z += (lookDirection.z / horizontal * horizontalSpeed - z) * STEER_RATE
        }
        return Vec3(x * HORIZONTAL_DRAG, y * VERTICAL_DRAG, z * HORIZONTAL_DRAG)
    }

    fun blendVelocity(original: Vec3, direction: Vec3): Vec3 {
        // Simplifies to 0.5 * original + 0.85 * direction.
        return Vec3(
            original.x + direction.x * BLEND_WEIGHT + (direction.x * OVERSHOOT - original.x) * HALF_WEIGHT,
            original.y + direction.y * BLEND_WEIGHT + (direction.y * OVERSHOOT - original.y) * HALF_WEIGHT,
            original.z + direction.z * BLEND_WEIGHT + (direction.z * OVERSHOOT - original.z) * HALF_WEIGHT,
        )
    }

    fun applyGravity(motion: Vec3, gravity: Double): Vec3 {
        // Gravity is subtracted before drag, so y = 0 with gravity 0.08 gives -0.0784.
        return Vec3(motion.x * AIR_DRAG, (motion.y - gravity) * SECOND_VERTICAL_DRAG, motion.z * AIR_DRAG)
    }

    fun clampFallSpeed(speed: Double, verticalMotion: Double, onGround: Boolean): Double {
        return if (verticalMotion <= 0.0 && onGround) min(speed, MIN_FALL_SPEED) else speed
    }

    fun limitFallMultiplier(multiplier: Double, verticalMotion: Double): Double {
        // The cap to 1.0 is lifted only while falling at 0.5 or more per tick.
        return if (verticalMotion > LOW_FALL_THRESHOLD && multiplier > 1.0) 1.0 else multiplier
    }
}
