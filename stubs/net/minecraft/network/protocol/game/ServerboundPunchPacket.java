// Stand-in for Minecraft's ServerboundPunchPacket (an empty-handed punch; one shared instance).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundPunchPacket implements Packet<Object> {
    public static final ServerboundPunchPacket INSTANCE = new ServerboundPunchPacket();

    private ServerboundPunchPacket() {}

    @Override
    public String toString() {
        return "ServerboundPunchPacket";
    }
}
