// Stand-in for Minecraft's BitStorage (the packed palette ids of a container).
package net.minecraft.util;

public class BitStorage {
    private final int[] values;

    public BitStorage(int[] values) { this.values = values; }

    /** Hands every stored id, in index order, to [consumer]. */
    public void getAll(java.util.function.IntConsumer consumer) {
        for (int v : values) consumer.accept(v);
    }
}
