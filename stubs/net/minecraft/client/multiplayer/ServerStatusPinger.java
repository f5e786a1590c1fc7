// Stand-in for Minecraft's ServerStatusPinger (pings servers in the server list).
package net.minecraft.client.multiplayer;

public class ServerStatusPinger {

    /** The old-style ping of a server that does not answer the status query: no server is reached here. */
    private void pingLegacyServer(java.net.InetSocketAddress address, net.minecraft.client.multiplayer.resolver.ServerAddress serverAddress, ServerData data, net.minecraft.server.network.EventLoopGroupHolder eventLoopGroup) {
    }
}
