// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 cube of a chunk, read from the level's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int minX;
    private final int minY;
    private final int minZ;

    public LevelChunkSection(Level level, int minX, int minY, int minZ) {
        this.level = level;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
    }

    /** x, y and z are 0..15 inside the section. */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(minX + x, minY + y, minZ + z));
    }

    /** The section's blocks as the server packs them: a palette of the states and one palette id per block (x fastest, then z, then y). */
    public PalettedContainer<BlockState> getStates() {
        java.util.List<BlockState> states = new java.util.ArrayList<>(4096);
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    states.add(getBlockState(x, y, z));
        return new PalettedContainer<>(states);
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }

    /** Whether any block of the section matches. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        // Scans all 4096 blocks exactly; Minecraft checks palette values, which may include unused
        // ones.
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    if (predicate.test(getBlockState(x, y, z))) return true;
        return false;
    }
}
