// Stand-in for Minecraft's ItemStackRenderState: the enchantment-glint kind and a layer's tints.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    /** The box the item's model fills, in model units (a flat item is one pixel deep). */
    private net.minecraft.world.phys.AABB modelBoundingBox = new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 0.0625);

    public net.minecraft.world.phys.AABB getModelBoundingBox() { return modelBoundingBox; }

    public void setModelBoundingBox(net.minecraft.world.phys.AABB box) { this.modelBoundingBox = box; }

    private final net.minecraft.client.resources.model.geometry.ItemQuads quads = new net.minecraft.client.resources.model.geometry.ItemQuads();

    /** Hands the item's model to [collector] at the pose (nothing draws it here). */
    public void submit(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector,
                       int lightCoords, int overlayCoords, int outlineColor) {
        // Always GROUND, no tints, no foil; Minecraft submits each layer's own.
        collector.submitItem(poseStack, net.minecraft.world.item.ItemDisplayContext.GROUND, lightCoords, overlayCoords, outlineColor,
            LayerRenderState.EMPTY_TINTS, quads, FoilType.NONE);
    }

    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }

    public static class LayerRenderState {
        public static final int[] EMPTY_TINTS = new int[0];
    }
}
