package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.player.HotbarSwitcher
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.Items

/**
 * Throws one ender pearl, from the off hand or the hotbar, then turns itself off.
 */
class KeyPearlModule : Module(
    "KeyPearl",
    "Throws an ender pearl from the hotbar, then turns itself off",
    ModuleCategory.COMBAT,
) {
    private val offhandFirstSetting = boolSetting(
        "Offhand",
        "Use a pearl in the off hand first",
        true,
    )

    private val skipOnCooldownSetting = boolSetting(
        "Skip On Cooldown",
        "Do nothing while pearls are on cooldown",
        true,
    )

    override fun onEnable() {
        onEvent<MinecraftUpdateEvent> { onTick(this, it) }
    }

    private fun onTick(
        module: KeyPearlModule,
        event: MinecraftUpdateEvent,
    ) {
        val player = event.client.player ?: return run { module.disable() }
        val mc = event.client.gameMode ?: return run { module.disable() }
        if (module.skipOnCooldownSetting.value &&
            player.cooldowns.isOnCooldown(Items.ENDER_PEARL.defaultInstance)
        ) {
            module.disable()
            return
        }
        if (module.offhandFirstSetting.value &&
            player.offhandItem.`is`(Items.ENDER_PEARL)
        ) {
            mc.useItem(player, InteractionHand.OFF_HAND)
            module.disable()
            return
        }
        val slot = HotbarSwitcher.findHotbarSlot(Items.ENDER_PEARL)
        if (slot == -1) {
            CommandManager.sendChatMessage("\u00a7cNo ender pearl in your hotbar")
            module.disable()
            return
        }
        // Throw from the pearl's hotbar slot; turn off once that went through
        val thrown = HotbarSwitcher.runInSlotDefault(slot) {
            mc.useItem(player, InteractionHand.MAIN_HAND)
        }
        if (thrown) module.disable()
    }
}
