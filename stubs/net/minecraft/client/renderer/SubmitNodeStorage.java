// Stand-in for Minecraft's SubmitNodeStorage: the frame's submits, kept per draw order.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.client.renderer.rendertype.RenderType;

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

    public boolean isEmpty() {
        return submitsPerOrder.values().stream().allMatch(SubmitNodeCollection::isEmpty);
    }

    public void clear() {
        submitsPerOrder.values().forEach(SubmitNodeCollection::clear);
    }
}
