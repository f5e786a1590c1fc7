// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (the server sets one slot of a menu).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * Lacks Minecraft's state id; like Minecraft's, it stores a copy of the item.
 */
public class ClientboundContainerSetSlotPacket implements Packet<Object> {
    private final int containerId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack itemStack) {
        this.containerId = containerId;
        this.slot = slot;
        this.itemStack = itemStack.copy();
    }

    public int getContainerId() { return containerId; }

    public int getSlot() { return slot; }

    public ItemStack getItem() { return itemStack; }
}
