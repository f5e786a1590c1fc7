// Stand-in for Minecraft's CreativeModeInventoryScreen (the creative-mode item picker).
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<net.minecraft.world.inventory.AbstractContainerMenu> {
    /**
     * Minecraft builds its own picker menu, not player.containerMenu.
     */
    public CreativeModeInventoryScreen(net.minecraft.world.entity.player.Player player) {
        super(player.containerMenu, player.getInventory(), net.minecraft.network.chat.Component.literal(""));
    }
}
