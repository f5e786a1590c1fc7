// Stand-in for Minecraft's GenericMessageScreen (a screen that shows one message while the game works).
package net.minecraft.client.gui.screens;

public class GenericMessageScreen extends net.minecraft.client.gui.screens.Screen {
    public GenericMessageScreen() {
        super(net.minecraft.network.chat.Component.literal(""));
    }
}
