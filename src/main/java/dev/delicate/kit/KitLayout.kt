package dev.delicate.kit

import net.minecraft.world.entity.player.Inventory

/**
 * Slots are keyed by inventory index and hold only occupied slots.
 */
class KitLayout(
    val name: String,
    val slots: Map<Int, KitItem>
) {
    companion object {
        const val OFFHAND_SLOT = 40

        val HOTBAR_RANGE = 0..8

        val INVENTORY_RANGE = 9..35   // main inventory rows (no armor)

        val ARMOR_RANGE = 36..39

        val ALL_RANGE = 0..40

        /**
         * Read the player's current inventory and resolve KitItems.
         *
         * @param name    Human-readable kit name
         * @param inventory The player's Inventory instance
         * @return A KitLayout with all resolved items in the kit.
         */
        fun fromInventory(name: String, inventory: Inventory): KitLayout {
            val slots = mutableMapOf<Int, KitItem>()

            // Covers hotbar, main rows, armor and offhand (40); empty stacks are skipped.
            for (i in ALL_RANGE) {
                val stack = inventory.getItem(i)
                val kitItem = KitItem.resolve(stack)
                if (kitItem != null) slots[i] = kitItem
            }

            return KitLayout(name, slots)
        }
    }
}
