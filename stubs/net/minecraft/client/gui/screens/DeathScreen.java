// Stand-in for Minecraft's DeathScreen (shown while the player is dead, until they respawn).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    public DeathScreen() {
        super(Component.literal("You Died!"));
    }
}
