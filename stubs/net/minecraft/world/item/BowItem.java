// Stand-in for Minecraft's BowItem (a bow, drawn while in use).
package net.minecraft.world.item;

public class BowItem extends Item {
    /** How drawn the bow is after [ticks] of use, 0 to 1; the stand-in draws it evenly over a second (20 ticks). */
    public static float getPowerForTime(int ticks) { return Math.min(1.0f, ticks / 20.0f); }
}
