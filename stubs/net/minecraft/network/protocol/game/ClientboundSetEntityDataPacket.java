// Stand-in for Minecraft's ClientboundSetEntityDataPacket (changed entity data values).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetEntityDataPacket implements Packet<Object> {
    @Override
    public String toString() { return "ClientboundSetEntityDataPacket"; }
}
