// Stand-in for Blaze3D's GlyphInfo (a glyph's advance and bold/shadow offsets).
package com.mojang.blaze3d.font;

public interface GlyphInfo {
    float getAdvance();

    default float getBoldOffset() {
        return 1.0f;
    }

    default float getShadowOffset() {
        return 1.0f;
    }
}
