// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket (in creative, the client puts a stack into an inventory-menu slot).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) implements Packet<Object> {
}
