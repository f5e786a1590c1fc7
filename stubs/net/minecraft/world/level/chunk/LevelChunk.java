// Stand-in for Minecraft's LevelChunk (a 16x16 column of the level).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final int x;
    private final int z;

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    public Level getLevel() { return level; }

    public net.minecraft.world.level.ChunkPos getPos() { return new net.minecraft.world.level.ChunkPos(x, z); }

    public int getMinY() { return level.getMinY(); }

    /** The block at a world position, read from the level. */
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) { return level.getBlockState(pos); }

    /** The block entities inside this column, by position. */
    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> getBlockEntities() {
        java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> out = new java.util.LinkedHashMap<>();
        for (net.minecraft.world.level.block.entity.BlockEntity be : level.blockEntityList()) {
            net.minecraft.core.BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == x && p.getZ() >> 4 == z) out.put(p, be);
        }
        return out;
    }

    /** The column's sections from the bottom up, read from the level's blocks. */
    public LevelChunkSection[] getSections() {
        // Rebuilt from the level on each call; Minecraft returns the chunk's stored sections.
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(level, x << 4, level.getMinY() + i * 16, z << 4);
        return sections;
    }
}
