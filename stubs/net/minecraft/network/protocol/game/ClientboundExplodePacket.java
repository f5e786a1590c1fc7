// Stand-in for Minecraft's ClientboundExplodePacket (an explosion the server reports: where, and how big).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public record ClientboundExplodePacket(Vec3 center, float radius) implements Packet<Object> {
}
