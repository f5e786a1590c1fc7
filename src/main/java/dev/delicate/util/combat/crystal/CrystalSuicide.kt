package dev.delicate.util.combat.crystal

import dev.delicate.util.player.InventoryManager
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents
import net.minecraft.world.item.enchantment.EnchantmentHelper

/**
 * Throws worn armour one piece per call, head first.
 */
object CrystalSuicide {
    /** Armour slot -> inventory menu slot index, head first. */
    private val ARMOR = listOf(
        EquipmentSlot.HEAD to 5,
        EquipmentSlot.CHEST to 6,
        EquipmentSlot.LEGS to 7,
        EquipmentSlot.FEET to 8,
    )

    /** Throw one worn armour piece. Does nothing once none is left worn. */
    fun dropArmor(player: LocalPlayer) {
        // Slot indices 5–8 belong to inventoryMenu, so nothing is thrown while another container
        // is open.
        if (player.containerMenu !== player.inventoryMenu) return
        // Bound pieces are skipped — throwing them is disallowed.
        val piece = ARMOR.firstOrNull { (slot, _) -> worn(player, slot) } ?: return
        // When not ready, no click is sent and a later call retries the same piece.
        if (!InventoryManager.readyToClick(player, InventoryManager.ClickPolicy.WAIT)) return
        val gameMode = Minecraft.getInstance().gameMode ?: return
        // Button 1 with THROW throws the whole stack; an armour slot holds a single item.
        gameMode.handleContainerInput(
            player.inventoryMenu.containerId, piece.second, 1, ContainerInput.THROW, player,
        )
    }

    /** A non-empty, unbound armour piece in [slot]. */
    private fun worn(player: LocalPlayer, slot: EquipmentSlot): Boolean {
        val stack = player.getItemBySlot(slot)
        // PREVENT_ARMOR_CHANGE marks a piece the player cannot take off, so it is never chosen.
        return !stack.isEmpty && !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)
    }
}
