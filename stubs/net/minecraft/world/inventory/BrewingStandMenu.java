// Stand-in for Minecraft's BrewingStandMenu (an open brewing stand: bottles 0-2, ingredient 3, fuel 4, then the player's inventory; brew time and fuel left).
package net.minecraft.world.inventory;

public class BrewingStandMenu extends AbstractContainerMenu {
    private int brewingTicks;
    private int fuel;

    public BrewingStandMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container stand) {
        super(containerId);
        for (int i = 0; i < 5; i++) addSlot(new Slot(stand, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    /** Ticks the brew still needs; 0 while nothing brews. */
    public int getBrewingTicks() { return brewingTicks; }

    /** Brews the blaze powder in the stand still has. */
    public int getFuel() { return fuel; }

    /** The server's brew-time and fuel data for the open stand. */
    public void setData(int brewingTicks, int fuel) {
        this.brewingTicks = brewingTicks;
        this.fuel = fuel;
    }
}
