// Stand-in for Minecraft's text Style: here only the font it draws in.
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final FontDescription font;

    private Style(FontDescription font) {
        this.font = font;
    }

    /** The style's font, or the default font when none is set. */
    public FontDescription getFont() {
        return font == null ? FontDescription.DEFAULT : font;
    }

    public Style withFont(FontDescription font) {
        return Objects.equals(this.font, font) ? this : new Style(font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(font);
    }
}
