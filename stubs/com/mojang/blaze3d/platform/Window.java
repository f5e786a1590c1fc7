// Stand-in for Minecraft's game Window: no real window, only its size and GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    /**
     * Fixed at 2 here; Minecraft's window takes this from the options.
     */
    private int guiScale = 2;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The native window handle; the stand-in has no native window, so it is 0. */
    public long handle() { return 0L; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }

    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }
}
