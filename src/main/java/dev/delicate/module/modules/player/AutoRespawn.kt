/*
 * Counts client ticks while the death screen is shown and, once the count reaches the delay
 * setting, calls respawn on the player and clears the screen; leaving the death screen, enabling
 * or disabling resets the count.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.client.gui.screens.DeathScreen

/**
 * Respawns once the death screen has been open for a configurable number of
 * ticks, then closes the screen.
 */
class AutoRespawn : Module(
    name = "AutoRespawn",
    description = "Respawns automatically after death",
    category = ModuleCategory.PLAYER,
    0,
) {
    private val delaySetting = intSetting("Delay", "Ticks to wait on the death screen first", 5, 0, 100)

    private var ticksWaited = 0

    fun getDelay() = delaySetting

    override fun onEnable() {
        ticksWaited = 0
        onEvent<MinecraftTickEvent> { onScreenTick(it) }
    }

    override fun onDisable() {
        ticksWaited = 0
    }

    private fun onScreenTick(event: MinecraftTickEvent) {
        val minecraft = event.client
        if (minecraft.gui.screen() !is DeathScreen) {
            ticksWaited = 0
            return
        }

        // With delay 5 the first five death-screen ticks only count up and the sixth respawns;
        // delay 0 respawns on the first tick.
        if (ticksWaited < delaySetting.value) {
            ticksWaited++
            return
        }
        ticksWaited = 0

        val player = minecraft.player ?: return
        player.respawn()
        minecraft.gui.setScreen(null)
    }
}
