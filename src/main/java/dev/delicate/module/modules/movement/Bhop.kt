package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory

/**
 * Holds jump while moving so you keep jumping again on every landing,
 * keeping the vanilla sprint-jump boost.
 *
 * Leaves the key alone while riding, gliding, swimming, in lava or climbing.
 */
class Bhop : Module(
    name = "Bhop",
    description = "Holds jump while sprinting to keep the vanilla sprint-jump boost",
    category = ModuleCategory.MOVEMENT,
    0,
) {
    val requireSprint = boolSetting("Require Sprint", "Only jump while sprinting", true)
    val pauseOnSneak = boolSetting("Pause On Sneak", "Stop while sneaking", true)
    val pauseUse = boolSetting("Pause Use", "Stop while using an item", true)

    override fun onEnable() {
        onEvent<MovementInputEvent> { event ->
            val player = mc.player ?: return@onEvent
            if (!event.hasMovement()) return@onEvent
            if (pauseOnSneak.value && event.isSneaking) return@onEvent
            if (pauseUse.value && player.isUsingItem) return@onEvent
            if (requireSprint.value && !player.isSprinting && !event.isSprinting) return@onEvent
            // Riding, gliding, water, lava and climbing are skipped, leaving the jump key to the
            // player there.
            if (player.isPassenger || player.isFallFlying) return@onEvent
            if (player.isInWater || player.isInLava || player.onClimbable()) return@onEvent
            // Set on every qualifying input event, so the jump repeats on each landing for as long
            // as movement is held.
            event.isJumping = true
        }
    }
}
