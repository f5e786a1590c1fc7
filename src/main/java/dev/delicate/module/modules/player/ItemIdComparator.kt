package dev.delicate.module.modules.player

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.item.ItemStack

/** Orders stacks by their item's registry numeric id (the order they appear in the game's item list). */
internal class ItemIdComparator : Comparator<ItemStack> {
    override fun compare(o1: ItemStack, o2: ItemStack): Int {
        // Registry ids follow item registration order, so items of one type always compare equal
        // here.
        return compareValues(
            BuiltInRegistries.ITEM.getId(o1.item),
            BuiltInRegistries.ITEM.getId(o2.item)
        )
    }
}
