// Stand-in for Minecraft's SwingAnimation (how the arm swings for an item, and for how many ticks).
package net.minecraft.world.item.component;

public record SwingAnimation(int duration) {
    /** The plain arm swing of an item without its own animation. */
    public static final SwingAnimation DEFAULT = new SwingAnimation(6);
}
