// Stand-in for Minecraft's ConnectScreen: joining a server; the stand-in records the address and connects nowhere.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    public final Screen parent;
    public final ServerAddress address;
    public final ServerData serverData;

    private ConnectScreen(Screen parent, ServerAddress address, ServerData serverData) {
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
        this.address = address;
        this.serverData = serverData;
    }

    /** Shows the connecting screen for the address; going back returns to parent. */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData serverData,
                                       boolean quickPlay, Object transferState) {
        minecraft.setCurrentServer(serverData);
        minecraft.setScreen(new ConnectScreen(parent, address, serverData));
        System.out.println("[connect] " + address.getHost() + ":" + address.getPort());
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
