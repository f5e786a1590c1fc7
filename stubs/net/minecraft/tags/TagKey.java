// Stand-in for Minecraft's TagKey (the name of a tag: a named group of registry entries).
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
}
