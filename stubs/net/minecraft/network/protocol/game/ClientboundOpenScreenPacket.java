// Stand-in for Minecraft's ClientboundOpenScreenPacket (the server opens a container screen on the client).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundOpenScreenPacket implements Packet<Object> {
    private final int containerId;

    public ClientboundOpenScreenPacket(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() { return containerId; }
}
