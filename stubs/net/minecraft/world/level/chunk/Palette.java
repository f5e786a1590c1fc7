// Stand-in for Minecraft's Palette (the distinct values of a paletted container, by id).
package net.minecraft.world.level.chunk;

public interface Palette<T> {
    int getSize();

    T valueFor(int id);
}
