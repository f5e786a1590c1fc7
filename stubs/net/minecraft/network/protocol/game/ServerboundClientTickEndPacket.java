// Stand-in for Minecraft's ServerboundClientTickEndPacket (the client marks the end of its tick).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public final class ServerboundClientTickEndPacket implements Packet<Object> {
    public static final ServerboundClientTickEndPacket INSTANCE = new ServerboundClientTickEndPacket();
}
