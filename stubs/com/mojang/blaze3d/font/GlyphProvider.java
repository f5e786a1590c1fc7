// Stand-in for Blaze3D's GlyphProvider (a source of glyphs by code point) and its option-filtered wrapper.
package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntSet;
import net.minecraft.client.gui.font.FontOption;

public interface GlyphProvider extends AutoCloseable {
    /** Null when the provider has no glyph for the code point. */
    UnbakedGlyph getGlyph(int codepoint);

    IntSet getSupportedGlyphs();

    @Override
    default void close() {
    }

    /** A provider used only when the filter accepts the active font options. */
    record Conditional(GlyphProvider provider, FontOption.Filter filter) {
    }
}
