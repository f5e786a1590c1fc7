// Stand-in for Minecraft's MapDecorations component: the markers an explorer or treasure map carries.
package net.minecraft.world.item.component;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;

public record MapDecorations(Map<String, Entry> decorations) {
    /** One marker: its kind and where it sits in world coordinates. */
    public record Entry(Holder<MapDecorationType> type, double x, double z, float rotation) {
    }
}
