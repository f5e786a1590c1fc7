/*
 * Counts the materials for building withers in the player's 36 main and hotbar inventory slots:
 * soul sand or soul soil for bodies, wither skeleton skulls for heads, and optionally name tags
 * with a custom name. From those counts it works out how many withers can be built. When an item
 * is needed but not in the hotbar, buildHotbarMessage can swap it in from the main inventory. It
 * picks the target slot with findFreeHotbarSlot and always returns a status message for the
 * player.
 */
package dev.delicate.util.world.wither

import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.HotbarSwitcher.PauseMode
import dev.delicate.util.world.portal.PortalItems
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.EndCrystalItem
import net.minecraft.world.item.EnderpearlItem
import net.minecraft.world.item.FireworkRocketItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

object WitherResources {
    /**
     * Per-wither costs, used as integer divisors, so leftover blocks or skulls count for nothing.
     */
    const val BODY_COST = 4
    const val HEAD_COST = 3

    private const val INVENTORY_SIZE = 36
    private const val HOTBAR_SIZE = 9
    private const val MAIN_INVENTORY_END = 35

    fun isBody(stack: ItemStack): Boolean = stack.`is`(Items.SOUL_SAND) || stack.`is`(Items.SOUL_SOIL)

    fun isHead(stack: ItemStack): Boolean = stack.`is`(Items.WITHER_SKELETON_SKULL)

    fun isRenamedTag(stack: ItemStack): Boolean =
        stack.`is`(Items.NAME_TAG) && stack.has(DataComponents.CUSTOM_NAME)

    /**
     * Sums stack sizes, not matching slots, so one stack of 64 adds 64.
     */
    fun countMatching(player: LocalPlayer, predicate: (ItemStack) -> Boolean): Int {
        var total = 0

        for (slot in 0 until INVENTORY_SIZE) {
            val stack = player.inventory.getItem(slot)
            if (predicate(stack)) {
                total += stack.count
            }
        }

        return total
    }

    fun findMatchingSlot(player: LocalPlayer, predicate: (ItemStack) -> Boolean): Int? =
        PortalItems.findSlotMatching(player, predicate)

    /**
     * Example: 13 body blocks give 13/4 = 3, 7 skulls give 7/3 = 2, so 2 withers. With
     * requireRenamedTag and one renamed tag, the result drops to 1.
     */
    fun countBuildableWithers(player: LocalPlayer, requireRenamedTag: Boolean): Int {
        val bodies = countMatching(player, ::isBody) / BODY_COST
        val heads = countMatching(player, ::isHead) / HEAD_COST
        val possible = minOf(bodies, heads)
        return if (requireRenamedTag) minOf(possible, countMatching(player, ::isRenamedTag)) else possible
    }

    fun buildHotbarMessage(
        player: LocalPlayer,
        predicate: (ItemStack) -> Boolean,
        label: String,
        refillHotbar: Boolean,
    ): String {
        if (!refillHotbar) return "Put $label in your hotbar, or turn on Refill Hotbar."

        val menu = player.inventoryMenu
        // Only main-inventory menu slots 9..35 are searched, so an item already in the hotbar is
        // never moved.
        val sourceSlot = (HOTBAR_SIZE..MAIN_INVENTORY_END).firstOrNull { predicate(menu.getSlot(it).item) }
        if (sourceSlot != null) {
            val targetSlot = findFreeHotbarSlot(player)
            if (targetSlot == -1) return "Free a hotbar slot for $label."
            // The swap is sent only if a game mode exists and canAct allows it, yet the "Moving"
            // message is returned either way.
            Minecraft.getInstance().gameMode?.takeIf { HotbarSwitcher.canAct(player, PauseMode.PAUSE) }?.handleContainerInput(
                menu.containerId,
                sourceSlot,
                targetSlot,
                ContainerInput.SWAP,
                player,
            )
            return "Moving $label to your hotbar."
        }

        return "Put $label in your hotbar."
    }

    /**
     * Returns a hotbar index 0..8, or -1 when no slot qualifies.
     */
    private fun findFreeHotbarSlot(player: LocalPlayer): Int {
        val inventory = player.inventory
        val reservedSlot = HotbarSwitcher.getLockedSlot()

        for (slot in 0 until HOTBAR_SIZE) {
            if (inventory.getItem(slot).isEmpty && slot != reservedSlot) return slot
        }
        // Second pass, right to left, gives up a slot holding an item that is not protected, but
        // never the held slot.
        for (slot in HOTBAR_SIZE - 1 downTo 0) {
            if (slot == inventory.selectedSlot || slot == reservedSlot) continue
            if (!isProtectedItem(inventory.getItem(slot))) return slot
        }

        return -1
    }

    /**
     * Items this check treats as too useful to be swapped out of the hotbar.
     */
    private fun isProtectedItem(stack: ItemStack): Boolean =
        stack.item is BlockItem ||
            stack.item is EndCrystalItem ||
            stack.item is EnderpearlItem ||
            stack.item is FireworkRocketItem ||
            stack.`is`(Items.TOTEM_OF_UNDYING) ||
            stack.`is`(Items.NAME_TAG) ||
            stack.has(DataComponents.FOOD) ||
            stack.has(DataComponents.TOOL) ||
            stack.has(DataComponents.MAX_DAMAGE) ||
            stack.has(DataComponents.POTION_CONTENTS)
}
