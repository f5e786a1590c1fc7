package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.ai.attributes.Attributes
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sign
import kotlin.math.sin

/**
 * Stops you the instant you let go of the movement keys.
 *
 * Strict presses the keys against the remaining motion; Instant zeroes the
 * horizontal velocity.
 */
class FastStop : Module(
    name = "FastStop",
    description = "Stop instantly when you release the movement keys",
    category = ModuleCategory.MOVEMENT
) {
    private val modeSetting = enumSetting(
        "Mode",
        listOf("Strict", "Instant"),
        default = 0,
        description = "Strict counter-strafes and is Grim-safe; Instant zeroes velocity"
    )

    private val airSetting = boolSetting(
        "Air", "Brake in the air as well as on the ground", default = false
    )

    private val onlyAfterMovingSetting = boolSetting(
        "Only After Moving", "Only brake right after you were walking, leaving knockback to Velocity", default = true
    )

    // Tick of the last movement input; starts far in the past so nothing
    // counts as recent movement before the first input
    private var lastMoveTick = Int.MIN_VALUE / 2

    override fun onEnable() {
        onEvent<MovementInputEvent>(priority = -100) { onMotion(it) }
    }

    private fun shouldBrake(player: LocalPlayer, input: MovementInputEvent): Boolean {
        if (player.isPassenger || player.abilities.flying || player.isFallFlying) return false
        if (player.isInWater || player.isInLava || player.onClimbable()) return false
        if (input.isSprinting) return false
        return player.onGround() || airSetting.value
    }

    private fun getBrakeSpeed(player: LocalPlayer): Double {
        if (!player.onGround()) {
            return if (player.isSprinting) SPRINT_ACCEL else WALK_ACCEL
        }

        var friction = player.level()
            .getBlockState(player.blockPosBelowThatAffectsMyMovement).block.friction

        friction = (1f - (1f - friction) * player.getAttributeValue(Attributes.FRICTION_MODIFIER).toFloat())
            .coerceIn(0f, 1f)

        // Slippery ground scales the movement speed
        var speed = player.speed.toDouble()
        if (friction > 0.6f) {
            speed *= 0.21600002 / (friction * friction * friction)
        }

        return speed
    }

    private fun applyCounterStrafe(player: LocalPlayer, input: MovementInputEvent, vx: Double, vz: Double) {
        val speed = getBrakeSpeed(player)
        if (speed <= 0) return

        // Project the velocity into the player's facing frame
        val yaw = Math.toRadians(RotationManager.getRenderYaw(player).toDouble())
        val sin = sin(yaw)
        val cos = cos(yaw)
        var strafe = vx * cos + vz * sin
        var forward = vz * cos - vx * sin

        var overBrakingFront = abs(forward) > speed * 0.5
        var overBrakingStrafe = abs(strafe) > speed * 0.5

        // On a diagonal both axes share the speed, so test them again
        // against the diagonal share
        if (overBrakingFront && overBrakingStrafe) {
            val scaledSpeed = speed * DIAGONAL_SCALE

            overBrakingFront = abs(forward) > scaledSpeed * 0.5
            overBrakingStrafe = abs(strafe) > scaledSpeed * 0.5
        }

        if (!overBrakingFront && !overBrakingStrafe) return

        // Press against the remaining motion on each axis that is over
        input.moveForward = if (overBrakingFront) -forward.sign.toFloat() else 0f
        input.moveStrafe = if (overBrakingStrafe) -strafe.sign.toFloat() else 0f

        input.isSneaking = false
    }

    private fun onMotion(input: MovementInputEvent) {
        val player = mc.player ?: return

        // Movement input this tick: remember it and leave it alone
        if (input.moveForward != 0f || input.moveStrafe != 0f) {
            lastMoveTick = player.tickCount
            return
        }

        if (!shouldBrake(player, input)) return
        if (onlyAfterMovingSetting.value && player.tickCount - lastMoveTick > MOVE_GRACE_TICKS) return

        // Nothing left to brake
        val velocity = player.deltaMovement
        if (velocity.x * velocity.x + velocity.z * velocity.z < 1.0E-4) return

        if (modeSetting.value == INSTANT_MODE) {
            player.setDeltaMovement(0.0, velocity.y, 0.0)
        } else {
            applyCounterStrafe(player, input, velocity.x, velocity.z)
        }
    }

    private companion object {
        // Index of "Instant" in the mode list
        const val INSTANT_MODE = 1

        // Ticks after the last movement input during which braking applies
        const val MOVE_GRACE_TICKS = 10

        // Squared horizontal speed below which there is nothing to brake
        const val MIN_SPEED_SQ = 0.0001

        // Airborne brake speeds, walking and sprinting
        const val WALK_ACCEL = 0.02
        const val SPRINT_ACCEL = 0.026

        // Share of the speed on each axis of a diagonal
        const val DIAGONAL_SCALE = 0.70710677
    }
}
