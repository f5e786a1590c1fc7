// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 the hotbar), 4 armor slots (36-39) and the off hand (40).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /** The main slots (hotbar included). */
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    private final ItemStack[] items = new ItemStack[41];
    private int selectedSlot;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getSelectedSlot() { return selectedSlot; }

    public void setSelectedSlot(int selectedSlot) {
        if (selectedSlot < 0 || selectedSlot > 8) throw new IllegalArgumentException("hotbar slot " + selectedSlot);
        this.selectedSlot = selectedSlot;
    }

    public ItemStack getSelectedItem() { return items[selectedSlot]; }

    @Override
    public int getContainerSize() { return items.length; }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    /** Counts the main slots' stacks into [contents]. */
    public void fillStackedContents(StackedItemContents contents) {
        for (int i = 0; i < INVENTORY_SIZE; i++) contents.accountStack(items[i]);
    }

    /**
     * Puts [stack] into the main slots: onto stacks of the same item first, then into empty
     * slots. What fits leaves [stack]; true when all of it fitted.
     */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack here = items[i];
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                    if (moved > 0) {
                        here.grow(moved);
                        stack.shrink(moved);
                    }
                } else if (pass == 1 && here.isEmpty()) {
                    items[i] = stack.copy();
                    stack.setCount(0);
                }
            }
        }
        return stack.isEmpty();
    }

    /** The 36 main slots (hotbar first), as a live view. */
    public java.util.List<ItemStack> getNonEquipmentItems() {
        return Arrays.asList(items).subList(0, 36);
    }
}
