// Stand-in for Minecraft's DimensionType: only which sky a dimension shows.
package net.minecraft.world.level.dimension;

public class DimensionType {
    public enum Skybox {
        NONE,
        OVERWORLD,
        END
    }
}
