// Stand-in for Minecraft's ServerboundClientCommandPacket (the client asks the server to respawn it).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundClientCommandPacket(Action action) implements Packet<Object> {
    /**
     * Minecraft also has REQUEST_STATS.
     */
    public enum Action {
        PERFORM_RESPAWN
    }
}
