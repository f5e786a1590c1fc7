// Stand-in for Minecraft's Font: draws nothing; a string's width is 6 pixels for each shown character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    /** How world text is drawn: normally, seen through walls, or as a polygon offset layer. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    public final int lineHeight = 9;

    /** Wraps text to a width measured with this font. */
    public final net.minecraft.client.StringSplitter splitter = new net.minecraft.client.StringSplitter(this::width);

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // A § code and the character after it are formatting, not drawn.
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            // Every character counts 6 pixels here, while Minecraft's font measures each glyph's
            // own advance.
            width += 6;
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** 6 pixels for each code point of the sequence. */
    public int width(net.minecraft.util.FormattedCharSequence text) {
        int[] width = {0};
        text.accept((index, style, codepoint) -> { width[0] += 6; return true; });
        return width[0];
    }

    /** A text laid out for drawing; nothing draws here. */
    public interface PreparedText {
    }

    /** Lays out [text] at x, y for drawing. */
    public PreparedText prepareText(net.minecraft.util.FormattedCharSequence text, float x, float y, int color, boolean dropShadow, boolean drawBackground, int backgroundColor) {
        return new PreparedText() {};
    }
}
