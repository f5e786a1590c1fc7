// Stand-in for Minecraft's WorldBorder (the square edge of the world, centred on 0,0).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /**
     * Minecraft's default size is 59999968.
     */
    private double size = 6.0E7;

    public void setSize(double size) { this.size = size; }

    public double getSize() { return size; }

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2.0;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }
}
