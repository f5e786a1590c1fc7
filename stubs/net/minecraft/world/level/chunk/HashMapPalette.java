// Stand-in for Minecraft's HashMapPalette (the palette a container uses for 17 to 256 distinct values).
package net.minecraft.world.level.chunk;

public class HashMapPalette<T> implements Palette<T> {
    private final java.util.List<T> values;

    public HashMapPalette(java.util.List<T> values) { this.values = values; }

    @Override
    public int getSize() { return values.size(); }

    @Override
    public T valueFor(int id) { return values.get(id); }
}
