// Stand-in for Minecraft's PackSelectionScreen (choosing resource packs).
package net.minecraft.client.gui.screens.packs;

public class PackSelectionScreen extends net.minecraft.client.gui.screens.Screen {
    public PackSelectionScreen() {
        super(net.minecraft.network.chat.Component.literal("Select Resource Packs"));
    }
}
