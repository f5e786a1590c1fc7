package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory

/**
 * AirJump — pressing the jump key in mid-air jumps again.
 *
 * `Maintain Level`: while the jump key is held and you are falling, you jump again once you are
 * at or below the height of your last jump.
 */
class AirJump : Module("AirJump", "Jump again in mid-air (not Grim)", ModuleCategory.MOVEMENT) {
    private val maintainLevel = boolSetting(
        "Maintain Level", "Holding jump keeps you at the height you last jumped from", false
    )

    private var lastJumpY: Int = 0

    override fun onEnable() {
        lastJumpY = mc.player?.blockPosition()?.y ?: 0
        EventBus.register<MovementInputEvent>(owner = this, priority = 0) { onMotion(it) }
    }

    private fun onMotion(event: MovementInputEvent) {
        val player = mc.player ?: return
        if (player.onGround() || player.isPassenger || player.isFallFlying || player.isInWater ||
            player.abilities.flying
        ) {
            lastJumpY = player.blockPosition().y
            return
        }

        if (event.isJumping && !event.isLocked) {
            lastJumpY = player.blockPosition().y
            player.jumpFromGround()
        } else if (maintainLevel.value && event.isJumping && player.deltaMovement.y < 0.0 &&
            player.blockPosition().y <= lastJumpY
        ) {
            player.jumpFromGround()
        }
    }
}
