package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.mixin.accessor.LivingEntityAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory

class NoJumpDelayModule : Module(
    name = "NoJumpDelay",
    description = "Shortens the cooldown between consecutive jumps",
    category = ModuleCategory.MOVEMENT,
    0
) {
    private val delaySetting = intSetting(
        "Delay",
        "Ticks between jumps while you hold jump. Vanilla is 10",
        0, 0, 9
    )

    override fun onEnable() {
        EventBus.register<MovementInputEvent>(this) { clampJumpCooldown(it) }
    }

    private fun clampJumpCooldown(@Suppress("unused") event: MovementInputEvent) {
        val player = mc.player ?: return
        val accessor = player as LivingEntityAccessor
        if (accessor.getJumpingCooldown() > delaySetting.value) {
            accessor.setJumpingCooldown(delaySetting.value)
        }
    }
}
