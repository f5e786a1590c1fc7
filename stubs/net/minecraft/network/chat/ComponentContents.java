// Stand-in for Minecraft's ComponentContents: what a text component itself holds, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text these contents show. */
    String text();
}
