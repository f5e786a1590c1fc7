// Stand-in for Minecraft's DispenserMenu (an open dispenser or dropper (9 slots), then the player's inventory).
package net.minecraft.world.inventory;

public class DispenserMenu extends AbstractContainerMenu {
    /** The container's 9 slots, then the player's 27 inventory slots and 9 hotbar slots. */
    public DispenserMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container container) {
        super(containerId);
        for (int i = 0; i < 9; i++) addSlot(new Slot(container, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }
}
