package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.ClientTickEvent
import dev.delicate.mixin.accessor.MinecraftClientAccessor
import dev.delicate.mixin.accessor.MultiPlayerGameModeAccessor
import dev.delicate.module.Category
import dev.delicate.module.Module

/**
 * Removes the client cooldowns after a missed swing and between block breaks by zeroing the
 * two counters every client tick.
 */
class NoHitDelay : Module(
    name = "NoHitDelay",
    description = "Removes the client cooldowns after a missed swing and between block breaks",
    category = Category.COMBAT,
    0,
) {
    private val missDelay = bool("Miss Delay", "Clear the ten tick lockout vanilla applies after a swing that hits nothing", true)
    private val breakDelay = bool("Break Delay", "Clear the pause between finishing one block break and starting the next", true)

    override fun onEnable() {
        // Each counter is reset to zero whenever it is above zero.
        EventBus.on<ClientTickEvent>(this) {
            val client = it.mc
            // Ticks with no player, such as on the title screen or while a world loads, do
            // nothing.
            if (client.player == null) return@on
            if (missDelay.value) {
                // A hard cast, so the client must implement MinecraftClientAccessor or this throws
                // ClassCastException.
                val accessor = client as MinecraftClientAccessor
                if (accessor.delicateMissTime() > 0) accessor.delicateSetMissTime(0)
            }
            if (breakDelay.value) {
                val gameMode = client.gameMode
                // A null or non-accessor game mode ends the handler here. This is harmless only
                // because the break delay is the last step.
                val manager = gameMode as? MultiPlayerGameModeAccessor ?: return@on
                if (manager.delicateDestroyDelay() > 0) manager.delicateSetDestroyDelay(0)
            }
        }
    }
}
