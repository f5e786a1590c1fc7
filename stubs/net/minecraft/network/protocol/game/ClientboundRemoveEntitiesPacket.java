// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (entities leaving the client's view).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<Object> {
    @Override
    public String toString() { return "ClientboundRemoveEntitiesPacket"; }
}
