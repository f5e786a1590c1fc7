// Stand-in for Minecraft's TitleScreen: the game's own main menu, shown when no world is open.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }
}
