// Stand-in for Minecraft's AbstractFurnaceMenu (an open furnace, smoker or blast furnace: ingredient 0, fuel 1, result 2, then the player's inventory).
package net.minecraft.world.inventory;

public class AbstractFurnaceMenu extends AbstractContainerMenu {
    public AbstractFurnaceMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container furnace) {
        super(containerId);
        for (int i = 0; i < 3; i++) addSlot(new Slot(furnace, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }
}
