// Stand-in for Minecraft's EntityDimensions: an entity's box size and eye height in one pose.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight) {
    /** The box of this size standing with its feet centred on (x, y, z). */
    public net.minecraft.world.phys.AABB makeBoundingBox(double x, double y, double z) {
        double half = width / 2.0;
        return new net.minecraft.world.phys.AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
