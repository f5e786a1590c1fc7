// Stand-in for Minecraft's text Style: here only the font it draws in.
package net.minecraft.network.chat;

import java.util.Objects;

/**
 * Holds only font, colour and bold; Minecraft's Style also has italic, underline, click and hover
 * events.
 */
public final class Style {
    public static final Style EMPTY = new Style(null);

    private final FontDescription font;

    private final TextColor color;
    private final Boolean bold;

    private Style(FontDescription font) {
        this(font, null);
    }

    private Style(FontDescription font, TextColor color) {
        this(font, color, null);
    }

    private Style(FontDescription font, TextColor color, Boolean bold) {
        this.font = font;
        this.color = color;
        this.bold = bold;
    }

    public boolean isBold() { return bold == Boolean.TRUE; }

    public Style withBold(Boolean bold) {
        return new Style(font, color, bold);
    }

    /** The text colour, or null when none is set. */
    public TextColor getColor() { return color; }

    public Style withColor(TextColor color) {
        return new Style(font, color, bold);
    }

    public Style withColor(net.minecraft.ChatFormatting formatting) {
        return withColor(TextColor.fromLegacyFormat(formatting));
    }

    /** The style's font, or the default font when none is set. */
    public FontDescription getFont() {
        return font == null ? FontDescription.DEFAULT : font;
    }

    public Style withFont(FontDescription font) {
        return Objects.equals(this.font, font) ? this : new Style(font, color, bold);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(font, s.font) && Objects.equals(color, s.color) && Objects.equals(bold, s.bold);
    }

    @Override
    public int hashCode() {
        return Objects.hash(font, color, bold);
    }
}
