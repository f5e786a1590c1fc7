// Stand-in for Minecraft's ClientboundTeleportEntityPacket (an entity placed at a new position).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundTeleportEntityPacket(int id) implements Packet<Object> {
}
