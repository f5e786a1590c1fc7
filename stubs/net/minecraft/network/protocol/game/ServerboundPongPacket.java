// Stand-in for Minecraft's ServerboundPongPacket (the client's answer to a server ping).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPongPacket(int id) implements Packet<Object> {
}
