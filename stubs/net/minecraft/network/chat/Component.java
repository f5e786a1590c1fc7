// Stand-in for Minecraft's text Component: only its plain string.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    String getString();

    ComponentContents getContents();

    Style getStyle();

    /** The components appended after the contents, in order. */
    java.util.List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** A translated text; with no language files here it reads as its key with the arguments filled in. */
    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new net.minecraft.network.chat.contents.TranslatableContents(key, null, args));
    }

    /** An object (such as a player head) shown in the text; it adds nothing to the plain string. */
    static MutableComponent object(net.minecraft.network.chat.contents.objects.ObjectInfo info) {
        return new MutableComponent("");
    }

    /** The text as styled code points, its pieces in order. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        java.util.List<net.minecraft.util.FormattedCharSequence> parts = new java.util.ArrayList<>();
        visit((style, text) -> { parts.add(net.minecraft.util.FormattedCharSequence.forward(text, style)); return java.util.Optional.empty(); }, Style.EMPTY);
        return sink -> { for (net.minecraft.util.FormattedCharSequence part : parts) if (!part.accept(sink)) return false; return true; };
    }

    /** Hands each piece of text, this one's then its siblings', to the consumer with its style; stops at the first result. */
    default <T> java.util.Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        // A non-empty own style replaces the parent's outright; Minecraft fills the unset parts
        // from the parent instead.
        Style own = getStyle() == null || getStyle().equals(Style.EMPTY) ? style : getStyle();
        java.util.Optional<T> result = consumer.accept(own, getContents().text());
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, own);
            if (result.isPresent()) return result;
        }
        return java.util.Optional.empty();
    }
}
