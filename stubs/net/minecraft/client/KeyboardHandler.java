// Stand-in for Minecraft's KeyboardHandler: only the clipboard, kept as a string.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String clipboard) { this.clipboard = clipboard; }
}
