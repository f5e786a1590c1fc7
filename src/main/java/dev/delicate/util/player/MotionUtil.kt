package dev.delicate.util.player

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

object MotionUtil {
    fun getRotatedUnitVector(x: Float, z: Float, rotationYaw: Float): Pair<Double, Double>? {
        val dx = x.toDouble()
        val dz = z.toDouble()
        val length = sqrt(dx * dx + dz * dz)
        if (length < 1.0E-4) return null

        val rotRad = Math.toRadians(rotationYaw.toDouble())
        val sin = sin(rotRad)
        val cos = cos(rotRad)
        val rotatedX = (dz * cos - dx * sin) / length
        val rotatedZ = (dx * cos + dz * sin) / length
        return rotatedX to rotatedZ
    }

    fun setHorizontalSpeed(entity: Entity, motionX: Double, motionZ: Double, speed: Double) {
        val currentMotion = entity.deltaMovement
        entity.deltaMovement = Vec3(motionX * speed, currentMotion.y, motionZ * speed)
    }

    fun getHorizontalSpeed(entity: Entity): Double {
        return entity.deltaMovement.horizontalDistance()
    }
}
