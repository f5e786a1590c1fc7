// Stand-in for Minecraft's ClientboundForgetLevelChunkPacket (a chunk the client should drop).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundForgetLevelChunkPacket implements Packet<Object> {
    @Override
    public String toString() { return "ClientboundForgetLevelChunkPacket"; }
}
