// Stand-in for Minecraft's DirectJoinServerScreen (the screen for typing a server address to join).
package net.minecraft.client.gui.screens;

public class DirectJoinServerScreen extends net.minecraft.client.gui.screens.Screen {
    public DirectJoinServerScreen() {
        super(net.minecraft.network.chat.Component.literal("Direct Connection"));
    }
}
