// Stand-in for Minecraft's FontDescription (which font a text style uses).
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font loaded from a font definition of the given id. */
    record Resource(Identifier id) implements FontDescription {
    }
}
