// Stand-in for Minecraft's ClientboundSetEntityMotionPacket (an entity's new velocity).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetEntityMotionPacket(int id, net.minecraft.world.phys.Vec3 movement) implements Packet<Object> {
    /** A packet for entity [id] with no motion. */
    public ClientboundSetEntityMotionPacket(int id) {
        this(id, net.minecraft.world.phys.Vec3.ZERO);
    }
}
