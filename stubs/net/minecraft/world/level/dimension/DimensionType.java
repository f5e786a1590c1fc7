// Stand-in for Minecraft's DimensionType: only which sky a dimension shows.
package net.minecraft.world.level.dimension;

public class DimensionType {
    public enum Skybox {
        NONE,
        OVERWORLD,
        END
    }

    /** Block light above which monsters do not spawn (0 in the overworld). */
    public int monsterSpawnBlockLightLimit = 0;

    public int monsterSpawnBlockLightLimit() { return monsterSpawnBlockLightLimit; }
}
