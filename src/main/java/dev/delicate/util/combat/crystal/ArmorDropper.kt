/*
 * Throws at most one worn armour piece per call out of the player's own inventory menu. It picks
 * the first occupied slot from head to feet whose item lacks the prevent-armour-change enchantment
 * effect, and acts only once the hotbar switcher allows it.
 */
package dev.delicate.util.combat.crystal

import dev.delicate.util.player.HotbarSwitcher
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents
import net.minecraft.world.item.enchantment.EnchantmentHelper

/**
 * Drops worn armour pieces onto the ground via the inventory throw-stack action.
 */
object ArmorDropper {
    /**
     * Drops at most one armour piece per call.
     */
    fun dropRedundantArmor(player: LocalPlayer) {
        // The inventory-menu slot numbers below only hold while the player's own inventory menu is
        // the active container.
        if (player.containerMenu != player.inventoryMenu) return

        val slot = armorSlotIndices.firstOrNull { hasRemovableArmor(player, it.first) } ?: return

        if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.WAIT)) return

        val gameMode = Minecraft.getInstance().gameMode ?: return
        // Button 1 with THROW asks for the whole stack in the slot to be thrown rather than a
        // single item.
        gameMode.handleContainerInput(
            player.inventoryMenu.containerId,
            slot.second,
            1,
            ContainerInput.THROW,
            player,
        )
    }

    private fun hasRemovableArmor(
        player: LocalPlayer,
        equipmentSlot: EquipmentSlot,
    ): Boolean {
        val armor = player.getItemBySlot(equipmentSlot)
        return !armor.isEmpty && !EnchantmentHelper.has(armor, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)
    }

    // Armour slot indices in the player inventory menu.
    private val armorSlotIndices: List<Pair<EquipmentSlot, Int>> = listOf(
        EquipmentSlot.HEAD to 5,
        EquipmentSlot.CHEST to 6,
        EquipmentSlot.LEGS to 7,
        EquipmentSlot.FEET to 8,
    )
}
