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

    public void release(Identifier id) {
        textures.remove(id);
    }

    /** The texture registered under id, or null when none is. */
    public AbstractTexture getTexture(Identifier id) {
        return (AbstractTexture) textures.get(id);
    }
}
