// Stand-in for Minecraft's RandomSource (a source of random numbers).
package net.minecraft.util;

public final class RandomSource {
    private final java.util.Random random;

    private RandomSource(java.util.Random random) {
        this.random = random;
    }

    public static RandomSource create() { return new RandomSource(new java.util.Random()); }

    public float nextFloat() { return random.nextFloat(); }

    public int nextInt(int bound) { return random.nextInt(bound); }

    public void setSeed(long seed) { random.setSeed(seed); }
}
