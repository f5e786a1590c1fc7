// Stand-in for Minecraft's menu Slot (a menu position bound to one slot of a container).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    /** Position in the menu's slot list. */
    public int index;
    /** Where the slot is drawn, in pixels from the menu's top-left corner. */
    public int x;
    public int y;

    public boolean isActive() { return true; }

    public Slot(Container container, int slot) {
        this.container = container;
        this.slot = slot;
    }

    public int getContainerSlot() { return slot; }

    public ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public void set(ItemStack stack) { container.setItem(slot, stack); }

    /** Whether [stack] may be put here; a plain slot takes anything. */
    public boolean mayPlace(ItemStack stack) { return true; }

    /** How many of [stack] this slot holds at most. */
    public int getMaxStackSize(ItemStack stack) { return stack.getMaxStackSize(); }
}
