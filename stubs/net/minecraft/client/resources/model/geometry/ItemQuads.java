// Stand-in for Minecraft's ItemQuads (an item model's baked quads).
package net.minecraft.client.resources.model.geometry;

import java.util.ArrayList;
import java.util.List;

public class ItemQuads {
    private final List<Object> quads = new ArrayList<>();

    public List<Object> all() {
        return quads;
    }
}
