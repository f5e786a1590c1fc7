// Stand-in for Blaze3D's TrueTypeGlyphProvider: a TTF file's bytes at a size; it rasterises no glyphs.
package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

public class TrueTypeGlyphProvider implements GlyphProvider {
    private final byte[] fontData;
    private final float size;
    private final float oversample;
    private boolean closed;

    public TrueTypeGlyphProvider(byte[] fontData, float size, float oversample) {
        this.fontData = fontData;
        this.size = size;
        this.oversample = oversample;
    }

    public float getOversample() {
        return oversample;
    }

    @Override
    public UnbakedGlyph getGlyph(int codepoint) {
        // Null for every code point, unlike Minecraft's font provider.
        return null;
    }

    @Override
    public IntSet getSupportedGlyphs() {
        return new IntOpenHashSet();
    }

    @Override
    public void close() {
        closed = true;
    }
}
