// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: the server adds players to the tab list.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoUpdatePacket(List<Entry> newEntries) implements Packet<Object> {
    /** One row: the player's id and, when the server sends it, the profile. */
    public record Entry(UUID profileId, GameProfile profile, int latency) {
    }
}
