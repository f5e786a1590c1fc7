package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.player.MotionUtil
import dev.delicate.util.rotation.RotationManager

/**
 * Strafe — réécrit la vitesse horizontale le long de la direction des touches WASD.
 *
 * Trois modes :
 *  - **Normal** : préserve la vitesse actuelle du joueur, écrase juste la direction.
 *  - **Boost** : ajoute une impulsion de vitesse au saut depuis le sol.
 *  - **Custom** : vitesse horizontale fixe.
 */
class Strafe : Module(
    "Strafe",
    "Modifies and redirects movement velocity toward your input direction (not Grim)",
    ModuleCategory.MOVEMENT,
    0
) {
    val mode = enumSetting(
        "Mode", listOf(MODE_NORMAL, MODE_BOOST, MODE_CUSTOM), 0,
        "Normal redirects and preserves speed, Boost adds jump momentum, Custom sets fixed speed"
    )
    val speed = floatSetting("Speed", "Target horizontal speed in blocks per tick", 0.2873f, 0.1f, 1.5f)
        .visibleIf { isCustomMode }
    val minSpeed = floatSetting(
        "Min Speed", "Minimum base speed floor to prevent decelerating", 0.2873f, 0.1f, 1.0f
    ).visibleIf { isNotCustomMode }
    val jumpBoost = floatSetting(
        "Jump Boost", "Extra speed impulse added when jumping", 0.2f, 0.0f, 1.0f
    ).visibleIf { isBoostMode }
    val autoJump = boolSetting(
        "Auto Jump", "Automatically jump when moving on ground", true
    )
    val inAirOnly = boolSetting(
        "In Air Only", "Only redirect motion while airborne", false
    )
    val pauseSneak = boolSetting("Pause Sneak", "Disable while sneaking", true)
    val pauseUse = boolSetting("Pause Use", "Disable while using an item", true)
    val pauseLiquid = boolSetting("Pause Liquid", "Disable while in water or lava", true)

    override fun onEnable() {
        EventBus.register(this, MovementInputEvent::class, priority = 0) { onMotion(it) }
    }

    private fun getPotionAdjustedSpeed(player: net.minecraft.client.player.LocalPlayer): Double {
        var modifier = 0.2873
        player.getEffect(net.minecraft.world.effect.MobEffects.SPEED)?.let { effect ->
            val amp = effect.amplifier + 1
            modifier *= (1.0 + 0.2 * amp)
        }
        player.getEffect(net.minecraft.world.effect.MobEffects.SLOWNESS)?.let { effect ->
            val amp = effect.amplifier + 1
            modifier *= (1.0 - 0.15 * amp)
        }
        return modifier
    }

    private val isCustomMode get() = mode.mode == MODE_CUSTOM
    private val isNotCustomMode get() = mode.mode != MODE_CUSTOM
    private val isBoostMode get() = mode.mode == MODE_BOOST

    private fun onMotion(event: dev.delicate.event.events.MovementInputEvent) {
        val p = mc.player ?: return
        if (!event.hasMovement()) return
        if (pauseSneak.value && event.isSneaking) return
        if (pauseUse.value && p.isUsingItem) return
        if (p.isFallFlying || p.isPassenger || p.onClimbable()) return
        if (pauseLiquid.value && (p.isInWater || p.isInLava)) return

        if (autoJump.value && p.onGround()) {
            event.isJumping = true
        }

        if (inAirOnly.value && p.onGround()) return

        val (dirX, dirZ) = MotionUtil.getRotatedUnitVector(
            event.moveForward, event.moveStrafe, RotationManager.getRenderYaw(p)
        ) ?: return

        val current = MotionUtil.getHorizontalSpeed(p)

        // Floor at the player's potion-adjusted walking speed (Normal and Boost modes).
        val potionFloor = getPotionAdjustedSpeed(p)

        val target = when (mode.mode) {
            MODE_CUSTOM -> speed.value.toDouble()
            MODE_BOOST -> {
                val baseSpeed = maxOf(current, potionFloor, minSpeed.value.toDouble())
                if (p.onGround() && event.isJumping) {
                    baseSpeed + jumpBoost.value
                } else {
                    baseSpeed
                }
            }
            else -> {
                // Normal: re-project current speed onto the held direction.
                maxOf(current, potionFloor, minSpeed.value.toDouble())
            }
        }

        MotionUtil.setHorizontalSpeed(p, dirX, dirZ, target)
    }

    private companion object {
        const val MODE_NORMAL = "Normal"
        const val MODE_BOOST = "Boost"
        const val MODE_CUSTOM = "Custom"
    }
}
