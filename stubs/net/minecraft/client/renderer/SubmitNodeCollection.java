// Stand-in for Minecraft's SubmitNodeCollection: keeps the custom geometry, items and model parts submitted at one order (drawn by nobody here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollection implements OrderedSubmitNodeCollector {
    /** One custom-geometry submit: the pose at submit time, its render type and the vertex writer. */
    public record CustomGeometry(PoseStack.Pose pose, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer) {
    }

    /** Outline submits kept for the outline pass. */
    public static final class Nodes {
        private final List<net.minecraft.client.renderer.feature.submit.SubmitNode> nodes = new ArrayList<>();

        public void submit(net.minecraft.client.renderer.feature.submit.SubmitNode node) {
            nodes.add(node);
        }

        public List<net.minecraft.client.renderer.feature.submit.SubmitNode> nodes() {
            return nodes;
        }
    }

    /** One item or model part submit: the pose at submit time, and the part (null for an item). */
    public record ModelSubmit(PoseStack.Pose pose, net.minecraft.client.model.geom.ModelPart part) {
    }

    private final List<CustomGeometry> customGeometry = new ArrayList<>();
    private final List<ModelSubmit> models = new ArrayList<>();
    protected final Nodes outline = new Nodes();
    private final boolean translucent;
    private final boolean seeThrough;

    public SubmitNodeCollection(boolean translucent, boolean seeThrough) {
        this.translucent = translucent;
        this.seeThrough = seeThrough;
    }

    public SubmitNodeCollection() {
        this(false, false);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        customGeometry.add(new CustomGeometry(poseStack.last().copy(), renderType, renderer));
    }

    public List<CustomGeometry> getCustomGeometry() {
        return customGeometry;
    }

    @Override
    public void submitItem(PoseStack poseStack, net.minecraft.world.item.ItemDisplayContext displayContext, int lightCoords, int overlayCoords, int outlineColor,
                           int[] tintLayers, net.minecraft.client.resources.model.geometry.ItemQuads quads, net.minecraft.client.renderer.item.ItemStackRenderState.FoilType foilType) {
        // Only the pose is kept; the item's quads, light, tint and foil are dropped, unlike
        // Minecraft.
        models.add(new ModelSubmit(poseStack.last().copy(), null));
    }

    @Override
    public void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords,
                                net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, int tintedColor) {
        // The part's render type, light, overlay, sprite and colour are dropped here.
        models.add(new ModelSubmit(poseStack.last().copy(), part));
    }

    /** The items and model parts submitted, in order. */
    public List<ModelSubmit> getModels() {
        return models;
    }

    public boolean isEmpty() {
        return customGeometry.isEmpty() && models.isEmpty() && outline.nodes.isEmpty();
    }

    public void clear() {
        customGeometry.clear();
        models.clear();
        outline.nodes.clear();
    }
}
