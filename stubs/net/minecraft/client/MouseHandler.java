// Stand-in for Minecraft's MouseHandler: which mouse buttons are held (a test or the host sets them).
package net.minecraft.client;

public class MouseHandler {
    public boolean leftPressed;
    public boolean middlePressed;
    public boolean rightPressed;

    public boolean isLeftPressed() { return leftPressed; }

    public boolean isMiddlePressed() { return middlePressed; }

    public boolean isRightPressed() { return rightPressed; }

    /** The cursor in window pixels, as the host sets it. */
    public double xpos;
    public double ypos;

    /** The cursor in GUI units: window pixels times the scaled width over the window width. */
    public double getScaledXPos(com.mojang.blaze3d.platform.Window window) { return xpos * window.getGuiScaledWidth() / window.getWidth(); }

    public double getScaledYPos(com.mojang.blaze3d.platform.Window window) { return ypos * window.getGuiScaledHeight() / window.getHeight(); }

    /**
     * A mouse button from the window (action 0 release, 1 press; button 1 left, 2 middle, 3 right): an open
     * screen takes it at the cursor; otherwise the control bound to the button is held down or let go.
     */
    public void onButton(long window, net.minecraft.client.input.MouseButtonInfo info, int action) {
        Minecraft mc = Minecraft.getInstance();
        if (window != mc.getWindow().handle()) return;
        boolean down = action != 0;
        if (info.button() == 1) leftPressed = down;
        else if (info.button() == 2) middlePressed = down;
        else if (info.button() == 3) rightPressed = down;
        net.minecraft.client.input.MouseButtonEvent event = new net.minecraft.client.input.MouseButtonEvent(
                getScaledXPos(mc.getWindow()), getScaledYPos(mc.getWindow()), info.button(), info.modifiers());
        net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
        if (screen != null) {
            if (down) screen.mouseClicked(event, false);
            else screen.mouseReleased(event);
            return;
        }
        for (KeyMapping mapping : mc.options.keyMappings) {
            if (mapping.matchesMouse(event)) mapping.setDown(down);
        }
    }

    /** The wheel: an open screen scrolls; otherwise the hotbar selection moves one slot. */
    public void onScroll(long window, double xOffset, double yOffset) {
        Minecraft mc = Minecraft.getInstance();
        if (window != mc.getWindow().handle()) return;
        net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(getScaledXPos(mc.getWindow()), getScaledYPos(mc.getWindow()), xOffset, yOffset);
        } else if (mc.player != null && yOffset != 0) {
            net.minecraft.world.entity.player.Inventory inventory = mc.player.getInventory();
            // One slot per event, whatever the size; Minecraft's adds up wheel movement first.
            inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(yOffset), 9));
        }
    }

    /** Mouse movement not yet turned into a turn of the player, in window pixels. */
    public double accumulatedDX;
    public double accumulatedDY;

    /** Turns the player by the mouse movement since the last frame. */
    public void turnPlayer(double movementTime) {
        Minecraft mc = Minecraft.getInstance();
        double dx = accumulatedDX, dy = accumulatedDY;
        accumulatedDX = 0;
        accumulatedDY = 0;
        // Raw pixels; Minecraft's scales them by the sensitivity option and smooths them in
        // cinematic mode first.
        if (mc.player != null) mc.player.turn(dx, dy);
    }
}
