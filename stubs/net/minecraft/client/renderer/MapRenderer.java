// Stand-in for Minecraft's MapRenderer: fills a map's render state (draws nothing).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapRenderer {
    /**
     * This stub sets only the id, unlike Minecraft, which also fills the texture and decorations.
     */
    public void extractRenderState(MapId id, MapItemSavedData data, MapRenderState state) {
        state.mapId = id;
    }
}
