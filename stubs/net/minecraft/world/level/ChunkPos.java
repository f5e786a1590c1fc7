// Stand-in for Minecraft's ChunkPos: chunk coordinates (block coordinates shifted right by 4).
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    /** Chunk x and z packed into one long, as toLong does. */
    public static long pack(int x, int z) {
        return new ChunkPos(x, z).toLong();
    }

    public long toLong() {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }
}
