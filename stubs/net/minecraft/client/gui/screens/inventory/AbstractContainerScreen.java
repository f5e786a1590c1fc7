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

    /** The slot the mouse was last over, or null. */
    protected Slot hoveredSlot;

    /** A click on a slot picks it up or puts the carried stack down; a click elsewhere is the screen's. */
    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        Slot slot = getHoveredSlot(event.x(), event.y());
        if (slot == null) return super.mouseClicked(event, doubleClick);
        // Shift-clicks and drags are not told apart here; every slot click is a pickup.
        slotClicked(slot, slot.index, event.button(), ContainerInput.PICKUP);
        return true;
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        return super.keyPressed(event);
    }

    /** The active slot whose 16-pixel square holds the point (GUI units), or null. */
    private Slot getHoveredSlot(double x, double y) {
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            double sx = leftPos + slot.x, sy = topPos + slot.y;
            if (slot.isActive() && x >= sx - 1 && x < sx + 17 && y >= sy - 1 && y < sy + 17) return hoveredSlot = slot;
        }
        return null;
    }
}
