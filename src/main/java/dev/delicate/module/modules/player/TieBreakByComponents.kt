/*
 * Wraps a stack comparator, falling back to component hash order only when it reports a tie.
 */
package dev.delicate.module.modules.player

import net.minecraft.world.item.ItemStack

/**
 * Tie-breaks [base] by components hashCode.
 */
internal class TieBreakByComponents(
    private val base: Comparator<ItemStack>
) : Comparator<ItemStack> {
    override fun compare(o1: ItemStack, o2: ItemStack): Int {
        val result = base.compare(o1, o2)
        if (result != 0) return result
        // Colliding hashes leave different components tied.
        return compareValues(o1.components.hashCode(), o2.components.hashCode())
    }
}
