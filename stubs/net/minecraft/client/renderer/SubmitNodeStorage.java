// Stand-in for Minecraft's SubmitNodeStorage: the frame's submits, kept per draw order.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Keeps one collection per draw order, sorted by order, and sends submits that name no order to
 * order 0.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final TreeMap<Integer, SubmitNodeCollection> submitsPerOrder = new TreeMap<>();

    @Override
    public SubmitNodeCollection order(int order) {
        return submitsPerOrder.computeIfAbsent(order, o -> new SubmitNodeCollection());
    }

    /** Whether this storage's submits draw through walls; the frame's storage draws depth-tested. */
    protected boolean seeThrough() {
        return false;
    }

    public Map<Integer, SubmitNodeCollection> getSubmitsPerOrder() {
        return submitsPerOrder;
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        order(0).submitCustomGeometry(poseStack, renderType, renderer);
    }

    @Override
    public void submitItem(PoseStack poseStack, net.minecraft.world.item.ItemDisplayContext displayContext, int lightCoords, int overlayCoords, int outlineColor,
                           int[] tintLayers, net.minecraft.client.resources.model.geometry.ItemQuads quads, net.minecraft.client.renderer.item.ItemStackRenderState.FoilType foilType) {
        order(0).submitItem(poseStack, displayContext, lightCoords, overlayCoords, outlineColor, tintLayers, quads, foilType);
    }

    @Override
    public void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords,
                                net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, int tintedColor) {
        order(0).submitModelPart(part, poseStack, renderType, lightCoords, overlayCoords, sprite, tintedColor);
    }

    public boolean isEmpty() {
        return submitsPerOrder.values().stream().allMatch(SubmitNodeCollection::isEmpty);
    }

    public void clear() {
        submitsPerOrder.values().forEach(SubmitNodeCollection::clear);
    }
}
