// Stand-in for Minecraft's ClientboundRotateHeadPacket (an entity turning its head).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Unlike Minecraft's, it is built from an id rather than an entity and has no getters.
 */
public class ClientboundRotateHeadPacket implements Packet<Object> {
    private final int entityId;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(int entityId, byte yHeadRot) {
        this.entityId = entityId;
        this.yHeadRot = yHeadRot;
    }

    @Override
    public String toString() { return "ClientboundRotateHeadPacket[entity=" + entityId + " rot=" + yHeadRot + "]"; }
}
