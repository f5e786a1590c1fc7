// Stand-in for Minecraft's ShulkerBoxMenu (an open shulker box: box slots 0-26, then the player's inventory).
package net.minecraft.world.inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId) {
        super(containerId);
    }
}
