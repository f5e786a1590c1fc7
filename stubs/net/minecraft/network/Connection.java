// Stand-in for Minecraft's network Connection: records and prints what is sent and received, and why it closed.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public class Connection {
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

    public void disconnect(Component reason) {
        disconnectReason = reason;
        System.out.println("[disconnected] " + reason.getString());
    }
}
