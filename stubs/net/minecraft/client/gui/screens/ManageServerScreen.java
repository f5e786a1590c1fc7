// Stand-in for Minecraft's ManageServerScreen (adding or editing a server in the list).
package net.minecraft.client.gui.screens;

public class ManageServerScreen extends net.minecraft.client.gui.screens.Screen {
    public ManageServerScreen() {
        super(net.minecraft.network.chat.Component.literal("Edit Server Info"));
    }
}
