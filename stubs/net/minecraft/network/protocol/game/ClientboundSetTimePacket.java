// Stand-in for Minecraft's ClientboundSetTimePacket (the server's world time, sent once a second).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<Object> {
    @Override
    public String toString() { return "ClientboundSetTimePacket"; }
}
