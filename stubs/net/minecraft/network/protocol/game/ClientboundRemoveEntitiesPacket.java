// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (entities leaving the client's view).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Copies the given ids into a new list; toString leaves the ids out.
 */
public class ClientboundRemoveEntitiesPacket implements Packet<Object> {
    private final it.unimi.dsi.fastutil.ints.IntList entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = new it.unimi.dsi.fastutil.ints.IntArrayList(entityIds);
    }

    public it.unimi.dsi.fastutil.ints.IntList getEntityIds() { return entityIds; }

    @Override
    public String toString() { return "ClientboundRemoveEntitiesPacket"; }
}
