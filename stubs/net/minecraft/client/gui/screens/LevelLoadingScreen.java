// Stand-in for Minecraft's LevelLoadingScreen (shown while a world loads).
package net.minecraft.client.gui.screens;

public class LevelLoadingScreen extends net.minecraft.client.gui.screens.Screen {
    public LevelLoadingScreen() {
        super(net.minecraft.network.chat.Component.literal("Loading terrain"));
    }
}
