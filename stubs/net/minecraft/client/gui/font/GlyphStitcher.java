// Stand-in for Minecraft's GlyphStitcher (the atlas a font set places glyphs in).
package net.minecraft.client.gui.font;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public class GlyphStitcher {
    private final TextureManager textureManager;
    private final Identifier texturePrefix;

    public GlyphStitcher(TextureManager textureManager, Identifier texturePrefix) {
        this.textureManager = textureManager;
        this.texturePrefix = texturePrefix;
    }

    public Identifier texturePrefix() {
        return texturePrefix;
    }
}
