// Stand-in for Minecraft's CreateWorldScreen (making a new world).
package net.minecraft.client.gui.screens.worldselection;

public class CreateWorldScreen extends net.minecraft.client.gui.screens.Screen {
    public CreateWorldScreen() {
        super(net.minecraft.network.chat.Component.literal("Create New World"));
    }
}
