// Stand-in for Minecraft's ClientboundContainerSetContentPacket (the server sets every slot of a menu).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * Lacks the state id and carried item that Minecraft's packet also holds.
 */
public class ClientboundContainerSetContentPacket implements Packet<Object> {
    private final int containerId;
    private final List<ItemStack> items;

    public ClientboundContainerSetContentPacket(int containerId, List<ItemStack> items) {
        this.containerId = containerId;
        this.items = items;
    }

    public int getContainerId() { return containerId; }

    public List<ItemStack> getItems() { return items; }
}
