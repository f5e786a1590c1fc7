// Stand-in for Minecraft's BakedGlyph (a glyph placed in a font atlas), by its metrics.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;

public interface BakedGlyph {
    GlyphInfo info();
}
