// Stand-in for Minecraft's ServerboundSetCarriedItemPacket (the client tells the server which hotbar slot it holds).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundSetCarriedItemPacket implements Packet<Object> {
    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) { this.slot = slot; }

    public int getSlot() { return slot; }

    @Override
    public String toString() { return "ServerboundSetCarriedItemPacket[slot=" + slot + "]"; }
}
