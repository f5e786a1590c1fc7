// Stand-in for Minecraft's StringSplitter: wraps text into lines no wider than a width, breaking at spaces.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final ToIntFunction<String> width;

    public StringSplitter(ToIntFunction<String> width) {
        this.width = width;
    }

    /** As [splitLines] of a string, for text given as FormattedText (its plain string). */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) { return splitLines(text.getString(), maxWidth, style); }

    /** Each line break starts a new line; a line too wide breaks at its last space that fits, else mid-word. */
    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (width.applyAsInt(rest) > maxWidth) {
                int end = 1;
                while (end < rest.length() && width.applyAsInt(rest.substring(0, end + 1)) <= maxWidth) end++;
                int space = rest.lastIndexOf(' ', end);
                int cut = space > 0 ? space : end;
                // Each line is plain text, so styles are dropped; Minecraft's splitter keeps the
                // text's styles.
                lines.add(FormattedText.of(rest.substring(0, cut)));
                rest = space > 0 ? rest.substring(cut + 1) : rest.substring(cut);
            }
            lines.add(FormattedText.of(rest));
        }
        return lines;
    }
}
