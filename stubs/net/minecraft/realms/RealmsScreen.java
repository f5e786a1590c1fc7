// Stand-in for Minecraft's RealmsScreen (a Realms screen).
package net.minecraft.realms;

public class RealmsScreen extends net.minecraft.client.gui.screens.Screen {
    public RealmsScreen() {
        super(net.minecraft.network.chat.Component.literal(""));
    }
}
