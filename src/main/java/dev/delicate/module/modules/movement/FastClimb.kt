package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.visibleIf
import net.minecraft.world.phys.Vec3

/**
 * Climbs ladders, vines and scaffolding faster.
 *
 * Either sets the climbing speed while you climb, or runs the game clock
 * faster by the Timer Speed multiplier for the ticks spent climbing.
 */
class FastClimb : Module(
    name = "FastClimb",
    description = "Climb ladders, vines and scaffolding faster (not Grim)",
    category = ModuleCategory.MOVEMENT
) {
    private val modeSetting = enumSetting(
        "Mode",
        listOf(MODE_MOTION, MODE_TIMER),
        default = 0,
        description = "Motion sets the climbing speed; Timer runs the game clock faster while you climb. Neither passes Grim: its timer bank covers only a few ticks"
    )

    private val speedSetting: FloatSetting = floatSetting(
        "Speed", "Climbing speed in blocks per tick. Vanilla is 0.2",
        default = 0.4f, min = 0.21f, max = 1f
    ).visibleIf { modeSetting.mode == MODE_MOTION }

    private val timerSpeedSetting: FloatSetting = floatSetting(
        "Timer Speed", "Game clock multiplier while climbing",
        default = 1.5f, min = 1.05f, max = 3f
    ).visibleIf { modeSetting.mode == MODE_TIMER }

    // Whether the last movement event found the player climbing
    private var timerActive = false

    override fun onEnable() {
        timerActive = false
        onEvent<MovementInputEvent> { onMotion(it) }
    }

    override fun onDisable() {
        timerActive = false
    }

    /** The timer multiplier while climbing in timer mode, if any. */
    fun timerOverride(): Float? = if (isEnabled && timerActive && modeSetting.mode == MODE_TIMER) {
        timerSpeedSetting.value
    } else {
        null
    }

    private fun onMotion(event: MovementInputEvent) {
        val player = mc.player ?: return
        timerActive = false
        if (!player.onClimbable()) return
        if (player.isPassenger || player.isFallFlying || event.isSneaking) return
        // Climbing means pushing into the wall with movement input, or jumping
        val climbing = (player.horizontalCollision && event.hasMovement()) || event.isJumping
        timerActive = climbing
        if (climbing && modeSetting.mode == MODE_MOTION) {
            val motion = player.deltaMovement
            player.deltaMovement = Vec3(motion.x, speedSetting.value.toDouble(), motion.z)
        }
    }

    private companion object {
        const val MODE_MOTION = "Motion"
        const val MODE_TIMER = "Timer"
    }
}
