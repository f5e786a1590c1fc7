// Stand-in for Minecraft's EntityModelSet (the baked model layers; empty unless a host adds some).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
    private final Map<ModelLayerLocation, ModelPart> roots = new HashMap<>();

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        ModelPart root = roots.get(layer);
        if (root == null) throw new IllegalArgumentException("No model for layer " + layer);
        return root;
    }

    /** Adds a baked layer, as the game does when it loads its models. */
    public void addLayer(ModelLayerLocation layer, ModelPart root) { roots.put(layer, root); }
}
