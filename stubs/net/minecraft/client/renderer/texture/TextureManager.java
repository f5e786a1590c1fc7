// Stand-in for Minecraft's TextureManager: textures registered by id (kept, never uploaded).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, Object> textures = new HashMap<>();

    public void register(Identifier id, Object texture) {
        textures.put(id, texture);
    }

    /** Registers the texture and loads its image now; a failed load is reported and leaves it empty. */
    public void registerAndLoad(Identifier id, ReloadableTexture texture) {
        register(id, texture);
        try {
            texture.apply(texture.loadContents(net.minecraft.client.Minecraft.getInstance().getResourceManager()));
        } catch (java.io.IOException e) {
            System.out.println("[texture] " + id + " could not be loaded: " + e.getMessage());
        }
    }

    public void release(Identifier id) {
        textures.remove(id);
    }

    /**
     * The texture registered under id, or null when none is; the game's own textures (which the stand-in
     * does not ship) load on first use, as blank 1x1 placeholders.
     */
    public AbstractTexture getTexture(Identifier id) {
        // Only the minecraft namespace is made on demand; Minecraft loads any unregistered id.
        if (!textures.containsKey(id) && id.getNamespace().equals("minecraft")) register(id, new AbstractTexture(1, 1));
        return (AbstractTexture) textures.get(id);
    }
}
