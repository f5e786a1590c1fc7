// Stand-in for Minecraft's ClientboundBlockChangedAckPacket (the server has applied the client's block actions up to a sequence number).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundBlockChangedAckPacket(int sequence) implements Packet<Object> {
}
