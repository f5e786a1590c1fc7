// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket (the server telling a player they died).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * A plain class, so unlike Minecraft's record it compares by identity.
 */
public class ClientboundPlayerCombatKillPacket implements Packet<Object> {
    private final int playerId;
    private final Component message;

    public ClientboundPlayerCombatKillPacket(int playerId, Component message) {
        this.playerId = playerId;
        this.message = message;
    }

    public int playerId() { return playerId; }

    public Component message() { return message; }
}
