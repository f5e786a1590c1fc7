// Stand-in for Blaze3D's UnbakedGlyph (a glyph before it is placed in an atlas).
package com.mojang.blaze3d.font;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;

public interface UnbakedGlyph {
    GlyphInfo info();

    BakedGlyph bake(Stitcher stitcher);

    /** Places glyph bitmaps into the atlas. */
    interface Stitcher {
        BakedGlyph stitch(GlyphInfo info, GlyphBitmap bitmap);

        BakedGlyph getMissing();
    }
}
