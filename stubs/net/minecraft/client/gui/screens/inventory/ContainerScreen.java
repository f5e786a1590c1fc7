// Stand-in for Minecraft's ContainerScreen (the screen of a chest-like menu: chests, barrels, the ender chest).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    /**
     * In the real screen, height follows the row count: 114 + rows × 18.
     */
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }
}
