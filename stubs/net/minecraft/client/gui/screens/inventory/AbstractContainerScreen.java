// Stand-in for Minecraft's AbstractContainerScreen (a screen showing a menu's slots).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    /** Where the container image sits on the screen, and its size. */
    protected int leftPos, topPos, imageWidth = 176, imageHeight = 166;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() { return menu; }

    /** A click on a slot; the game turns it into a container click. */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
    }
}
