package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.util.player.InventoryManager

import net.minecraft.world.InteractionHand
import net.minecraft.world.item.Items

/**
 * Throws a single ender pearl on a keybind and turns itself back off.
 */
class KeyPearl : Module("KeyPearl", "Throws an ender pearl from the hotbar, then turns itself off", Category.COMBAT) {

    /** Use what is already in your off hand before reaching for the hotbar. */
    private val offhand = bool("Offhand", "Use a pearl in the off hand first", true)

    /** Do nothing while pearls are on cooldown. */
    private val skipCooldown = bool("Skip On Cooldown", "Do nothing while pearls are on cooldown", true)

    override fun onEnable() {
        onEvent<PreTickEvent> { event ->
            val self = event.mc.player ?: return@onEvent disable()
            val gamemode = event.mc.gameMode ?: return@onEvent disable()

            // With Skip On Cooldown off, the throw is still attempted.
            if (skipCooldown.value && self.cooldowns.isOnCooldown(Items.ENDER_PEARL.defaultInstance)) {
                return@onEvent disable()
            }

            // The off hand takes precedence over the hotbar.
            if (offhand.value && self.offhandItem.`is`(Items.ENDER_PEARL)) {
                gamemode.useItem(self, InteractionHand.OFF_HAND)
                return@onEvent disable()
            }

            val slot = InventoryManager.findHotbarSlot(arrayOf(Items.ENDER_PEARL))
            // -1 means no pearl was found.
            if (slot == -1) {
                CommandManager.chat("§cNo ender pearl in your hotbar")
                return@onEvent disable()
            }

            // Stays enabled and retries next tick when withSlot returns false.
            if (InventoryManager.withSlot(slot) { gamemode.useItem(self, InteractionHand.MAIN_HAND) }) {
                disable()
            }
        }
    }
}
