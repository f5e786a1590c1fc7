// Stand-in for Minecraft's ServerboundSelectTradePacket (the client picked a trade in a merchant screen).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSelectTradePacket(int item) implements Packet<Object> {
}
