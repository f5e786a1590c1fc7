// Stand-in for Minecraft's ItemStackRenderState: the enchantment-glint kind and a layer's tints.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    /** The box the item's model fills, in model units (a flat item is one pixel deep). */
    private net.minecraft.world.phys.AABB modelBoundingBox = new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 0.0625);

    public net.minecraft.world.phys.AABB getModelBoundingBox() { return modelBoundingBox; }

    public void setModelBoundingBox(net.minecraft.world.phys.AABB box) { this.modelBoundingBox = box; }

    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }

    public static class LayerRenderState {
        public static final int[] EMPTY_TINTS = new int[0];
    }
}
