// Stand-in for Minecraft's ServerboundPlayerCommandPacket (the client asks the server to change a player state, e.g. start gliding).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerCommandPacket(int id, Action action) implements Packet<Object> {
    public ServerboundPlayerCommandPacket(net.minecraft.world.entity.Entity entity, Action action) {
        this(entity.getId(), action);
    }

    /**
     * Minecraft's enum also has actions such as STOP_SLEEPING and OPEN_INVENTORY.
     */
    public enum Action {
        START_FALL_FLYING,
        START_SPRINTING,
        STOP_SPRINTING
    }
}
