// Stand-in for Minecraft's Rect2i (an integer rectangle on the screen).
package net.minecraft.client.renderer;

/**
 * Fixed here; Minecraft's Rect2i also has setters.
 */
public class Rect2i {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Rect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
