// Stand-in for Minecraft's FormattedText: a piece of text; here its plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) { return () -> text; }

    /** Takes one styled piece of text; a present result stops the visit. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        java.util.Optional<T> accept(Style style, String text);
    }
}
