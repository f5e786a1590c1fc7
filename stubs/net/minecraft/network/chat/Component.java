// Stand-in for Minecraft's text Component: only its plain string.
package net.minecraft.network.chat;

public interface Component {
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
}
