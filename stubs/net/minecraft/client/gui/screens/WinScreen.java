// Stand-in for Minecraft's WinScreen (the end poem and credits).
package net.minecraft.client.gui.screens;

public class WinScreen extends net.minecraft.client.gui.screens.Screen {
    public WinScreen() {
        super(net.minecraft.network.chat.Component.literal(""));
    }
}
