package dev.delicate.util.combat

import dev.delicate.util.rotation.RotationMath
import kotlin.math.exp
import net.minecraft.client.player.LocalPlayer
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity

/**
 * Keeps the player's view on a target during a chase: each frame the view turns part of the way
 * to the target's middle, more the longer the frame took, so the turn is smooth at any frame rate.
 */
class CameraLock {
    /** When the last frame turned the view; 0 before the first. */
    private var lastNanos = 0L

    /** Turns [player]'s view toward the middle of [target] as drawn at [partialTick]. */
    fun update(player: LocalPlayer, target: Entity, partialTick: Float) {
        val now = System.nanoTime()
        val seconds = if (lastNanos == 0L) 0.0 else (now - lastNanos) / NANOS_PER_SECOND
        lastNanos = now
        val middle = target.getPosition(partialTick).add(0.0, target.bbHeight / 2.0, 0.0)
        val (yaw, pitch) = RotationMath.getAngleTo(player.getEyePosition(partialTick), middle)
        val share = (1.0 - exp(-seconds * TURN_RATE)).toFloat()
        player.yRot += Mth.wrapDegrees(yaw - player.yRot) * share
        player.xRot += (pitch - player.xRot) * share
    }

    /** Lets go of the view; the next update starts a new turn. */
    fun stop() {
        lastNanos = 0L
    }

    private companion object {
        const val NANOS_PER_SECOND = 1.0e9

        /** How fast the view closes in: about 99% of the angle within half a second. */
        const val TURN_RATE = 10.0
    }
}
