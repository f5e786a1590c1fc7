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
}
