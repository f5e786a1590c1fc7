// Stand-in for Minecraft's ChunkSource: hands out chunks of the level; every chunk of the stand-in level is loaded.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** Whether the chunk at chunk coordinates ([x], [z]) is loaded; the stand-in's are all loaded. */
    public boolean hasChunk(int x, int z) { return true; }

    /** Null only when a chunk below FULL is asked for without loading; the stand-in's chunks are all FULL. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // New object each call; Minecraft returns the loaded chunk.
        return new LevelChunk(level, x, z);
    }
}
