// Stand-in for Minecraft's ChestMenu (an open chest: its rows of 9 slots, then the player's inventory).
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final int rows;
    private final net.minecraft.world.Container container;

    /** The chest's rows*9 slots, then the player's 27 inventory slots and 9 hotbar slots. */
    public ChestMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container chest, int rows) {
        super(containerId);
        this.rows = rows;
        this.container = chest;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(chest, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    public int getRowCount() { return rows; }

    /** The chest's own slots. */
    public net.minecraft.world.Container getContainer() { return container; }
}
