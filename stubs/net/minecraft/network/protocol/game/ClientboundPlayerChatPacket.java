// Stand-in for Minecraft's ClientboundPlayerChatPacket (a chat message a player sent, with its sender).
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.chat.SignedMessageBody;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerChatPacket(UUID sender, SignedMessageBody body) implements Packet<Object> {
}
