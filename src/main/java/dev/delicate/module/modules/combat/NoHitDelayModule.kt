package dev.delicate.module.modules.combat

import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.mixin.accessor.MinecraftClientAccessor
import dev.delicate.mixin.accessor.MultiPlayerGameModeAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory

/**
 * Clears vanilla's client-side miss delay and the delay between block breaks.
 */
class NoHitDelayModule : Module(
    "NoHitDelay",
    "Removes the client cooldowns after a missed swing and between block breaks",
    ModuleCategory.COMBAT,
    0,
) {
    private val missDelaySetting = boolSetting(
        "Miss Delay",
        "Clear the ten tick lockout vanilla applies after a swing that hits nothing",
        true,
    )

    private val breakDelaySetting = boolSetting(
        "Break Delay",
        "Clear the pause between finishing one block break and starting the next",
        true,
    )

    override fun onEnable() {
        onEvent<MinecraftTickEvent> { onTick(this, it) }
    }

    private fun onTick(
        module: NoHitDelayModule,
        event: MinecraftTickEvent,
    ) {
        val mc = event.client
        mc.player ?: return

        if (module.missDelaySetting.value) {
            mc as MinecraftClientAccessor
            if (mc.delicateMissTime() > 0) mc.delicateSetMissTime(0)
        }

        if (module.breakDelaySetting.value) {
            val gameMode = mc.gameMode as? MultiPlayerGameModeAccessor ?: return
            if (gameMode.delicateDestroyDelay() > 0) gameMode.delicateSetDestroyDelay(0)
        }
    }
}
