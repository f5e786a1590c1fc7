// Stand-in for Minecraft's NBT Tag: one value of named binary data; toString gives its SNBT text.
package net.minecraft.nbt;

public interface Tag {
}
