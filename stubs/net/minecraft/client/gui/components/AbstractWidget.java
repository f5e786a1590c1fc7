// Stand-in for Minecraft's AbstractWidget (a button or field placed on a screen).
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
    private int x, y, width, height;

    protected AbstractWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }
}
