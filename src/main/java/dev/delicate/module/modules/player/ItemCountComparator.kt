package dev.delicate.module.modules.player

import net.minecraft.world.item.ItemStack

/** Orders stacks by stack size, largest first. */
internal class ItemCountComparator : Comparator<ItemStack> {
    override fun compare(o1: ItemStack, o2: ItemStack): Int {
        // The arguments are swapped to sort descending, so 64 comes before 12.
        return compareValues(o2.count, o1.count)
    }
}
