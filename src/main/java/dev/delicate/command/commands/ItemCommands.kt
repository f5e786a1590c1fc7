package dev.delicate.command.commands

import dev.delicate.DelicateMod
import net.minecraft.world.item.ItemStack

private const val HOTBAR_MENU_START = 36 // player inventory-menu hotbar starts here in `inventoryMenu`
private const val HOTBAR_SIZE = 9
private const val CHAT_LIMIT = 240

/** Sets a player-inventory slot in creative — locally and on the server. */
fun creativeSet(slot: Int, stack: ItemStack) {
    val mc = DelicateMod.mc
    // Without a player, nothing is set locally or sent.
    val player = mc.player ?: return
    player.inventory.setItem(slot, stack)
    // Menu index is offset from inventory slot: slot 0 becomes 36, slot 8 becomes 44.
    mc.gameMode?.handleCreativeModeItemAdd(stack, HOTBAR_MENU_START + slot)
}
