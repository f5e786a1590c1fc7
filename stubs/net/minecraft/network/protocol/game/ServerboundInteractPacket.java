// Stand-in for Minecraft's ServerboundInteractPacket (the client uses an entity).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundInteractPacket(int entityId, boolean usingSecondaryAction) implements Packet<Object> {
}
