package dev.delicate.module.modules.movement

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.mixin.accessor.LivingEntityAccessor
import dev.delicate.module.Category
import dev.delicate.module.Module

/** Shortens the delay between jumps while jump is held. */
class NoJumpDelay : Module(
    name = "NoJumpDelay",
    description = "Shortens the cooldown between consecutive jumps",
    category = Category.MOVEMENT,
    0,
) {
    private val delay =
        int(
            "Delay",
            description = "Ticks between jumps while you hold jump. Vanilla is 10",
            default = 0,
            min = 0,
            max = 9,
        )

    override fun onEnable() {
        onEvent<MovementInputEvent> {
            val player = mc.player ?: return@onEvent
            val living = player as LivingEntityAccessor
            if (living.getJumpingCooldown() > delay.value) living.setJumpingCooldown(delay.value)
        }
    }
}
