// Stand-in for Minecraft's ChatScreen: the open chat input line.
package net.minecraft.client.gui.screens;

public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        this.initial = initial;
    }
}
