// Stand-in for Minecraft's ClientboundAnimatePacket (an entity's arm swing or hurt animation).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundAnimatePacket implements Packet<Object> {
    @Override
    public String toString() { return "ClientboundAnimatePacket"; }
}
