// Stand-in for Minecraft's HopperMenu (an open hopper (5 slots), then the player's inventory).
package net.minecraft.world.inventory;

public class HopperMenu extends AbstractContainerMenu {
    /** The container's 5 slots, then the player's 27 inventory slots and 9 hotbar slots. */
    public HopperMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container container) {
        super(containerId);
        for (int i = 0; i < 5; i++) addSlot(new Slot(container, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }
}
