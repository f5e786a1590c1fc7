// Stand-in for Minecraft's SimpleContainer (a fixed row of item slots held in memory).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(ItemStack... items) {
        this.items = items.clone();
        for (int i = 0; i < this.items.length; i++) if (this.items[i] == null) this.items[i] = ItemStack.EMPTY;
    }

    public int getContainerSize() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
}
