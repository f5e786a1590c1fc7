package dev.delicate.util.rotation

import net.minecraft.world.phys.Vec3
import kotlin.math.atan2
import kotlin.math.sqrt

/** Look angles in Minecraft's convention: yaw 0 faces +Z and grows clockwise, pitch 90 looks straight down. */
object RotationMath {
    private const val RAD_TO_DEG = 180.0 / Math.PI

    /** Yaw and pitch, in degrees, that look from [from] to [to]; the yaw is wrapped into -180..180. */
    fun getAngleTo(from: Vec3, to: Vec3): Pair<Float, Float> {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val dz = to.z - from.z
        val horizontal = sqrt(dx * dx + dz * dz)
        // Looking along +X gives atan2(0, 1) = 0, so -90 is the yaw of +X (east).
        val yaw = wrapDegrees((atan2(dz, dx) * RAD_TO_DEG).toFloat() - 90f)
        val pitch = (-atan2(dy, horizontal) * RAD_TO_DEG).toFloat()
        return yaw to pitch
    }

    /** Yaw, in degrees wrapped into -180..180, that looks from ([fromX], [fromZ]) to ([toX], [toZ]). */
    fun getYawBetween(fromX: Double, fromZ: Double, toX: Double, toZ: Double): Float =
        wrapDegrees((atan2(toZ - fromZ, toX - fromX) * RAD_TO_DEG).toFloat() - 90f)

    /** [degrees] wrapped into -180 (exclusive) .. 180 (inclusive). */
    fun wrapDegrees(degrees: Float): Float {
        var wrapped = degrees % 360f
        if (wrapped > 180f) wrapped -= 360f
        if (wrapped <= -180f) wrapped += 360f
        return wrapped
    }
}
