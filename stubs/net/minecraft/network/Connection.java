// Stand-in for Minecraft's network Connection: opens the channel, records and prints what is sent and received, and why it closed.
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.SimpleChannelInboundHandler;
import java.net.InetSocketAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

public class Connection extends SimpleChannelInboundHandler<net.minecraft.network.protocol.Packet<?>> {
    /** The reason given to disconnect, or null while open. */
    public Component disconnectReason;

    /** What was sent and received, in order; the stand-in has no server, so nothing goes further. */
    public final java.util.List<net.minecraft.network.protocol.Packet<?>> sentPackets = new java.util.ArrayList<>();
    public final java.util.List<net.minecraft.network.protocol.Packet<?>> receivedPackets = new java.util.ArrayList<>();

    /** Sends a packet: recorded and printed. */
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        sentPackets.add(packet);
        String text = packet.toString();
        if (text.startsWith(packet.getClass().getName() + "@")) text = packet.getClass().getSimpleName();
        System.out.println("[sent packet] " + text);
    }

    /** The play connection's listener, which applies each packet that arrives; null before joining. */
    public net.minecraft.client.multiplayer.ClientPacketListener packetListener;

    /** A packet from the server arrives (a test or the host hands it in): recorded, then handled. */
    public void channelRead0(io.netty.channel.ChannelHandlerContext context, net.minecraft.network.protocol.Packet<?> packet) {
        receivedPackets.add(packet);
        if (packetListener != null) packetListener.handlePacket(packet);
    }

    /** Opens a channel to the address on the holder's loops, with the connection as its handler; no protocol runs on it. */
    public static ChannelFuture connect(InetSocketAddress address, EventLoopGroupHolder loops, Connection connection) {
        Bootstrap bootstrap = new Bootstrap().group(loops.eventLoopGroup()).channel(loops.channelCls()).handler(connection);
        return bootstrap.connect(address.getAddress(), address.getPort());
    }

    /**
     * Only records and prints the reason and leaves the channel open; Minecraft's disconnect
     * closes the channel.
     */
    public void disconnect(Component reason) {
        disconnectReason = reason;
        System.out.println("[disconnected] " + reason.getString());
    }
}
