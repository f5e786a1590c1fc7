package dev.delicate.util.player

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import net.minecraft.world.phys.Vec3

object StrafeDirectionFinder {
    fun findBestStrafeDirection(yaw: Float, vec: Vec3): Pair<Float, Float> {
        val yawRad = Math.toRadians(yaw.toDouble())
        val sinYaw = sin(yawRad)
        val cosYaw = cos(yawRad)

        var bestForward = 0f
        var bestStrafe = 0f
        var bestDot = Double.NEGATIVE_INFINITY

        for (forward in -1..1) {
            for (strafe in -1..1) {
                if (forward == 0 && strafe == 0) continue

                val worldMoveX = strafe * cosYaw - forward * sinYaw
                val worldMoveZ = forward * cosYaw + strafe * sinYaw
                val length = hypot(worldMoveX, worldMoveZ)

                val dot = (worldMoveX * vec.x + worldMoveZ * vec.z) / length
                if (dot > bestDot) {
                    bestDot = dot
                    bestForward = forward.toFloat()
                    bestStrafe = strafe.toFloat()
                }
            }
        }

        return bestForward to bestStrafe
    }
}
