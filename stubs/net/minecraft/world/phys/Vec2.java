// Stand-in for Minecraft's Vec2 (a pair of floats; rotations use x = yaw, y = pitch).
package net.minecraft.world.phys;

public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** This vector at length 1; the zero vector stays zero. */
    public Vec2 normalized() {
        float length = (float) Math.sqrt(x * x + y * y);
        return length < 1.0E-4f ? new Vec2(0f, 0f) : new Vec2(x / length, y / length);
    }

    @Override
    public String toString() { return "(" + x + ", " + y + ")"; }
}
