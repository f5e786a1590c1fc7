// Stand-in for Minecraft's EditWorldScreen (editing a saved world).
package net.minecraft.client.gui.screens.worldselection;

public class EditWorldScreen extends net.minecraft.client.gui.screens.Screen {
    public EditWorldScreen() {
        super(net.minecraft.network.chat.Component.literal("Edit World"));
    }
}
