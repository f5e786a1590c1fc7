// Stand-in for Minecraft's ClientboundDisguisedChatPacket (a chat message with no player behind it).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisguisedChatPacket(Component message) implements Packet<Object> {
}
