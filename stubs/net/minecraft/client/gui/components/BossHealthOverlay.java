// Stand-in for Minecraft's BossHealthOverlay: the boss bars the client shows, by id (drawn by nobody here).
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class BossHealthOverlay {
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public void extractRenderState(GuiGraphicsExtractor graphics) {
    }
}
