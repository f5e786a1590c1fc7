// Stand-in for Minecraft's ResourceManager: resources are read from assets/<namespace>/<path> on the class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    private final ClassLoader loader;

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    public ResourceManager() {
        this(ResourceManager.class.getClassLoader());
    }

    /** Empty when no pack on the class path holds the file. */
    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    /** Opens the file's bytes; FileNotFoundException when no pack holds it. */
    public java.io.InputStream open(Identifier id) throws java.io.IOException {
        Resource resource = getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString()));
        return resource.open();
    }
}
