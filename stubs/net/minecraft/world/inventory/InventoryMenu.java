// Stand-in for Minecraft's InventoryMenu (the player's own menu: craft result 0, craft grid 1-4, armor 5-8, main 9-35, hotbar 36-44, off hand 45).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractCraftingMenu {
    public InventoryMenu(Inventory inventory) {
        super(0, 2, 2);
        addResultSlot();
        addCraftingGridSlots();
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND));
    }
}
