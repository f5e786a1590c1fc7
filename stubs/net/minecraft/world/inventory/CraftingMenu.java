// Stand-in for Minecraft's CraftingMenu (a crafting table's menu: result 0, 3x3 grid 1-9, main 10-36, hotbar 37-45).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends AbstractCraftingMenu {
    public CraftingMenu(int containerId, Inventory inventory) {
        super(containerId, 3, 3);
        addResultSlot();
        addCraftingGridSlots();
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }
}
