// Stand-in for Minecraft's ItemStackRenderState: the enchantment-glint kind and a layer's tints.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }

    public static class LayerRenderState {
        public static final int[] EMPTY_TINTS = new int[0];
    }
}
