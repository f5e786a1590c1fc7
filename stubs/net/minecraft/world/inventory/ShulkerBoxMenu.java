// Stand-in for Minecraft's ShulkerBoxMenu (an open shulker box: box slots 0-26, then the player's inventory).
package net.minecraft.world.inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId) {
        super(containerId);
    }

    /** The box's 27 slots, then the player's 27 inventory slots and 9 hotbar slots. */
    public ShulkerBoxMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container box) {
        super(containerId);
        for (int i = 0; i < 27; i++) addSlot(new Slot(box, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }
}
