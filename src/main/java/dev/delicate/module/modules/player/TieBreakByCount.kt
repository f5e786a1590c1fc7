package dev.delicate.module.modules.player

import net.minecraft.world.item.ItemStack

/**
 * Tie-breaks [base] by count descending (larger stacks sort first).
 * Only applies when otherwise equal.
 */
internal class TieBreakByCount(
    private val base: Comparator<ItemStack>
) : Comparator<ItemStack> {
    override fun compare(o1: ItemStack, o2: ItemStack): Int {
        val result = base.compare(o1, o2)
        if (result != 0) return result
        // The arguments are swapped so that larger stacks sort first: a 64 stack before a 12
        // stack.
        return compareValues(o2.count, o1.count)
    }
}
