// Stand-in for Minecraft's ServerboundAttackPacket (an attack on an entity id).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundAttackPacket implements Packet<Object> {
    private final int entityId;

    public ServerboundAttackPacket(int entityId) {
        this.entityId = entityId;
    }

    public int entityId() { return entityId; }

    @Override
    public String toString() {
        return "ServerboundAttackPacket[entity=" + entityId + "]";
    }
}
