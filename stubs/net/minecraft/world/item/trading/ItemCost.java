// Stand-in for Minecraft's ItemCost (what a trade asks for: an item kind and a count).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Has no component predicate; Minecraft's test also matches the cost's components.
 */
public record ItemCost(Item item, int count) {
    /** Whether [stack] is of the asked kind (its count is not checked). */
    public boolean test(ItemStack stack) { return stack.is(item); }

    public ItemStack itemStack() { return new ItemStack(item, count); }
}
