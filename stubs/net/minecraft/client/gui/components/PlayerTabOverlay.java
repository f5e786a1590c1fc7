// Stand-in for Minecraft's PlayerTabOverlay: the tab list of players (drawn by nobody here).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    /** A row's name: the player's profile name. */
    public Component getNameForDisplay(PlayerInfo info) {
        return Component.literal(info.getProfile().name());
    }

    /** The rows shown, in the connection's order. */
    List<PlayerInfo> getPlayerInfos() {
        Minecraft mc = Minecraft.getInstance();
        // Minecraft sorts these and keeps at most 80.
        return mc.player == null ? List.of() : new ArrayList<>(mc.player.connection.getListedOnlinePlayers());
    }

    void extractPingIcon(GuiGraphicsExtractor graphics, int width, int x, int y, PlayerInfo info) {
    }
}
