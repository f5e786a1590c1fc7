package dev.delicate.util.player

import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import kotlin.math.max
import kotlin.math.sqrt

/** Edge checks for walking: where the next steps lead and whether the ground ends there. */
object Edges {
    /**
     * The horizontal offset the movement keys carry the player over [lead] ticks: the keys'
     * direction under the aimed yaw, at the current horizontal speed or the walking speed,
     * whichever is higher. (0, 0) with no keys held.
     */
    fun nextStep(player: LocalPlayer, forward: Float, sideways: Float, lead: Float): Pair<Double, Double> {
        val (dx, dz) = MotionUtil.getRotatedUnitVector(forward, sideways, RotationManager.getRenderYaw(player))
            ?: return 0.0 to 0.0
        val motion = player.deltaMovement
        val speed = max(sqrt(motion.x * motion.x + motion.z * motion.z), player.speed.toDouble()) * lead
        return dx * speed to dz * speed
    }

    /** Whether the player's box moved by ([dx], [dz]) has no ground within [minDrop] blocks under it. */
    fun wouldFall(player: LocalPlayer, dx: Double, dz: Double, minDrop: Float): Boolean {
        val box = player.boundingBox.move(dx, 0.0, dz)
        return player.level().noCollision(player, box.expandTowards(0.0, -minDrop.toDouble(), 0.0))
    }
}
