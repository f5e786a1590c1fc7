// Stand-in for Minecraft's ModelLayers (the names of the game's model layers).
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/**
 * This stub names only three of the game's layers.
 */
public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "main");
    public static final ModelLayerLocation PLAYER_SLIM = new ModelLayerLocation(Identifier.withDefaultNamespace("player_slim"), "main");
    public static final ModelLayerLocation END_CRYSTAL = new ModelLayerLocation(Identifier.withDefaultNamespace("end_crystal"), "main");

    private ModelLayers() {
    }
}
