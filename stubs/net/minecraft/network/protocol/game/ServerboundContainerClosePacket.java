// Stand-in for Minecraft's ServerboundContainerClosePacket (the client closed an open container).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClosePacket(int containerId) implements Packet<Object> {
}
