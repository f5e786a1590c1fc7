// Stand-in for Minecraft's AbstractGameRulesScreen (editing a world's game rules).
package net.minecraft.client.gui.screens.worldselection;

public abstract class AbstractGameRulesScreen extends net.minecraft.client.gui.screens.Screen {
    public AbstractGameRulesScreen() {
        super(net.minecraft.network.chat.Component.literal("Game Rules"));
    }
}
