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

    public Object getTexture(Identifier id) {
        return textures.get(id);
    }
}
