// Stand-in for Minecraft's ConnectScreen: joining a server; the stand-in looks the address up and opens a channel to it, and no more.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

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

    /**
     * Shows the connecting screen for the address (going back returns to parent), then, off the client
     * thread, looks the address up and opens a channel to it; prints what it found and how that went.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData serverData,
                                       boolean quickPlay, Object transferState) {
        minecraft.setCurrentServer(serverData);
        minecraft.setScreen(new ConnectScreen(parent, address, serverData));
        System.out.println("[connect] " + address.getHost() + ":" + address.getPort());
        new Thread(() -> {
            java.net.InetSocketAddress resolved = ServerNameResolver.DEFAULT.resolveAddress(address)
                .map(ResolvedServerAddress::asInetSocketAddress).orElse(null);
            if (resolved == null) {
                System.out.println("[connect failed] Unknown host " + address.getHost());
                return;
            }
            System.out.println("[resolved] " + resolved);
            // Only a channel opens here. Unlike the real screen, no handshake or login is sent,
            // and a failure is printed rather than shown.
            io.netty.channel.ChannelFuture future = Connection.connect(resolved, EventLoopGroupHolder.CLIENT, new Connection());
            future.awaitUninterruptibly();
            System.out.println(future.isSuccess() ? "[channel open]" : "[connect failed] " + future.cause().getMessage());
        }, "Server Connector").start();
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
