// Stand-in for Blaze3D's GlyphBitmap (a glyph's raster, by size).
package com.mojang.blaze3d.font;

public interface GlyphBitmap {
    int getPixelWidth();

    int getPixelHeight();
}
