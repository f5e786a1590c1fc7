// Stand-in for Minecraft's network Connection: records and prints the reason it was closed with.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public class Connection {
    /** The reason given to disconnect, or null while open. */
    public Component disconnectReason;

    /** Sends a packet; the stand-in has no server, so it goes nowhere. */
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
    }

    public void disconnect(Component reason) {
        disconnectReason = reason;
        System.out.println("[disconnected] " + reason.getString());
    }
}
