// Stand-in for Minecraft's IntTag: a 32-bit number.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    @Override
    public String toString() { return Integer.toString(value); }
}
