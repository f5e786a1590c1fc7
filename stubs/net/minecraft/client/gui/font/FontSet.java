// Stand-in for Minecraft's FontSet: the glyph providers of one font, filtered by the active options.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FontSet implements AutoCloseable {
    private final GlyphStitcher stitcher;
    private final List<GlyphProvider.Conditional> allProviders = new ArrayList<>();
    private final List<GlyphProvider> activeProviders = new ArrayList<>();

    public FontSet(GlyphStitcher stitcher) {
        this.stitcher = stitcher;
    }

    public void reload(List<GlyphProvider.Conditional> providers, Set<FontOption> options) {
        allProviders.clear();
        allProviders.addAll(providers);
        activeProviders.clear();
        for (GlyphProvider.Conditional c : providers) {
            if (c.filter().apply(options)) activeProviders.add(c.provider());
        }
    }

    /**
     * Releases nothing in this stub; Minecraft's FontSet closes its glyph textures here.
     */
    @Override
    public void close() {
    }
}
