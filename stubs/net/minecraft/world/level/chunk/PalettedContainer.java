// Stand-in for Minecraft's PalettedContainer (values stored as palette ids, ids in first-seen order).
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> {
    /** The palette and the id storage; a palette of up to 16 values is a plain list, more is a HashMapPalette. */
    public final Data<T> data;

    public PalettedContainer(java.util.List<T> values) {
        java.util.List<T> distinct = new java.util.ArrayList<>();
        java.util.Map<T, Integer> ids = new java.util.HashMap<>();
        int[] stored = new int[values.size()];
        for (int i = 0; i < stored.length; i++) {
            T v = values.get(i);
            Integer id = ids.get(v);
            if (id == null) { id = distinct.size(); ids.put(v, id); distinct.add(v); }
            stored[i] = id;
        }
        // No single-value or global palette; Minecraft uses those for one value and over 256.
        Palette<T> palette = distinct.size() > 16 ? new HashMapPalette<>(distinct) : new Palette<T>() {
            public int getSize() { return distinct.size(); }
            public T valueFor(int id) { return distinct.get(id); }
        };
        this.data = new Data<>(palette, new net.minecraft.util.BitStorage(stored));
    }

    public static final class Data<T> {
        public final Palette<T> palette;
        public final net.minecraft.util.BitStorage storage;

        Data(Palette<T> palette, net.minecraft.util.BitStorage storage) {
            this.palette = palette;
            this.storage = storage;
        }
    }
}
