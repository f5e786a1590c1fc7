// Stand-in for Minecraft's ClientboundLevelParticlesPacket (particles the server asks the client to show).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(double x, double y, double z, int count) implements Packet<Object> {
}
