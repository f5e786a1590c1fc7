/*
 * Orders stacks alphabetically by shown name, ignoring case; equal names compare as zero.
 */
package dev.delicate.module.modules.player

import java.util.Locale

import net.minecraft.world.item.ItemStack

/** Orders stacks alphabetically by their display name. */
internal class ItemNameComparator : Comparator<ItemStack> {
    override fun compare(o1: ItemStack, o2: ItemStack): Int {
        // Locale.ROOT keeps lowercasing the same under any system locale.
        val name1 = o1.hoverName.string.lowercase(Locale.ROOT)
        val name2 = o2.hoverName.string.lowercase(Locale.ROOT)
        return compareValues(name1, name2)
    }
}
