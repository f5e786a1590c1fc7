// Stand-in for Minecraft's ProgressScreen (a screen with a progress message).
package net.minecraft.client.gui.screens;

public class ProgressScreen extends net.minecraft.client.gui.screens.Screen {
    public ProgressScreen() {
        super(net.minecraft.network.chat.Component.literal(""));
    }
}
