// Stand-in for Minecraft's ClientboundSetEntityMotionPacket (an entity's new velocity).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetEntityMotionPacket(int id) implements Packet<Object> {
}
