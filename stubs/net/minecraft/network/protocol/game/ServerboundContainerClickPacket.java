// Stand-in for Minecraft's ServerboundContainerClickPacket (a click in an open container).
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.network.HashedStack;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

/**
 * Stores the click's fields as given, without Minecraft's network codec.
 */
public record ServerboundContainerClickPacket(
    int containerId,
    int stateId,
    short slotNum,
    byte buttonNum,
    ContainerInput containerInput,
    Int2ObjectMap<HashedStack> changedSlots,
    HashedStack carriedItem
) implements Packet<Object> {
}
