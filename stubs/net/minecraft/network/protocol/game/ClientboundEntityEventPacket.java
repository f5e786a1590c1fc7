// Stand-in for Minecraft's ClientboundEntityEventPacket (an entity event such as a totem pop).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundEntityEventPacket implements Packet<Object> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(net.minecraft.world.entity.Entity entity, byte eventId) {
        this.entityId = entity.getId();
        this.eventId = eventId;
    }

    public byte getEventId() { return eventId; }

    /** The entity the event is about, looked up by id among the level's entities. */
    public net.minecraft.world.entity.Entity getEntity(net.minecraft.world.level.Level level) {
        return level.getEntity(entityId);
    }

    @Override
    public String toString() { return "ClientboundEntityEventPacket"; }
}
