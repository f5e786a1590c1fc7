// Stand-in for Minecraft's ResourceProvider: finds a resource file by its id.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(Identifier id);
}
