// Stand-in for Minecraft's ModelFeatureRenderer (draws submitted models); here only its crumbling-overlay type.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** The block-breaking overlay drawn over a model, by breaking progress. */
    public record CrumblingOverlay(int progress) {
    }
}
