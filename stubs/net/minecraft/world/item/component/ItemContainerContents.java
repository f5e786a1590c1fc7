// Stand-in for Minecraft's ItemContainerContents (the stacks stored inside an item, e.g. a shulker box).
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    private final java.util.List<ItemStack> items;

    public ItemContainerContents(java.util.List<ItemStack> items) {
        this.items = items;
    }

    /** Copies of every slot's stack, in slot order. */
    public Iterable<ItemStack> itemCopies() { return items.stream().map(ItemStack::copy).toList(); }

    public java.util.stream.Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy);
    }
}
