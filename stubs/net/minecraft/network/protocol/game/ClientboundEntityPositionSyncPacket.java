// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket (an entity's absolute position).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundEntityPositionSyncPacket implements Packet<Object> {
    @Override
    public String toString() { return "ClientboundEntityPositionSyncPacket"; }
}
