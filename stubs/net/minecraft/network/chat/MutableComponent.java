// Stand-in for Minecraft's MutableComponent: a text component holding its plain string.
package net.minecraft.network.chat;

/**
 * Holds contents, a style and appended siblings; getString joins the contents' text with each
 * sibling's string in order, as Minecraft's does.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final java.util.List<Component> siblings = new java.util.ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(String text) {
        this(new net.minecraft.network.chat.contents.PlainTextContents(text));
    }

    private MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents);
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component other) {
        siblings.add(other);
        return this;
    }

    @Override
    public ComponentContents getContents() { return contents; }

    @Override
    public java.util.List<Component> getSiblings() { return siblings; }

    /** A copy with the same contents, style and siblings. */
    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(contents);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** The text colour only matters to drawing, which the stand-in does not do. */
    public MutableComponent withColor(int color) {
        // Ignores the colour and returns this unchanged, unlike Minecraft, where withColor sets
        // the style's colour.
        return this;
    }

    public MutableComponent withStyle(Style style) {
        return setStyle(style);
    }

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(net.minecraft.ChatFormatting formatting) {
        return setStyle(style.withColor(formatting));
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents.text());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
