// Stand-in for Minecraft's ClientboundMoveEntityPacket (an entity moving and/or turning by a delta).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundMoveEntityPacket implements Packet<Object> {
    private final int entityId;
    private final VecDelta positionDelta;
    private final boolean hasRot;

    /** [positionDelta] null for a rotation-only move. */
    public ClientboundMoveEntityPacket(int entityId, VecDelta positionDelta, boolean hasRot) {
        this.entityId = entityId;
        this.positionDelta = positionDelta;
        this.hasRot = hasRot;
    }

    public boolean hasPosition() { return positionDelta != null; }

    public boolean hasRotation() { return hasRot; }

    public VecDelta getPositionDelta() { return positionDelta; }

    @Override
    public String toString() { return "ClientboundMoveEntityPacket[entity=" + entityId + " delta=" + positionDelta + " rot=" + hasRot + "]"; }
}
