// Stand-in for Minecraft's OrderedSubmitNodeCollector: takes the geometry submitted at one draw order.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * An implementer here need only supply submitCustomGeometry, since every other submit has an empty
 * default body, while Minecraft's interface leaves each submit to the implementer.
 */
public interface OrderedSubmitNodeCollector {
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);

    // The other kinds of submit are taken and not kept: nothing draws them here.

    default <S> void submitModel(net.minecraft.client.model.Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                 int lightCoords, int overlayCoords, int tintedColor, net.minecraft.client.renderer.texture.UvMapping uvMapping, int outlineColor) {
    }

    default <S> void submitCrumblingOverlay(net.minecraft.client.model.Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                            int lightCoords, int overlayCoords, int tintedColor,
                                            net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
    }

    default void submitTextBackground(PoseStack poseStack, float x, float y, float width, float height, int color,
                                      net.minecraft.client.gui.Font.DisplayMode displayMode, int lightCoords) {
    }

    default void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords,
                                 net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, int tintedColor) {
    }

    default void submitBlockModel(PoseStack poseStack, RenderType renderType, java.util.List<? extends net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> modelParts,
                                  int[] tintLayers, int lightCoords, int overlayCoords, int outlineColor) {
    }

    default void submitItem(PoseStack poseStack, net.minecraft.world.item.ItemDisplayContext displayContext, int lightCoords, int overlayCoords, int outlineColor,
                            int[] tintLayers, net.minecraft.client.resources.model.geometry.ItemQuads quads, net.minecraft.client.renderer.item.ItemStackRenderState.FoilType foilType) {
    }

    default void submitText(PoseStack poseStack, float x, float y, net.minecraft.util.FormattedCharSequence string, boolean dropShadow,
                            net.minecraft.client.gui.Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
    }

    default void submitFlame(PoseStack poseStack, net.minecraft.client.renderer.entity.state.EntityRenderState renderState, org.joml.Quaternionf rotation) {
    }

    default void submitLeash(PoseStack poseStack, net.minecraft.client.renderer.entity.state.EntityRenderState.LeashState leashState) {
    }

    default void submitShadow(PoseStack poseStack, float radius, java.util.List<net.minecraft.client.renderer.entity.state.EntityRenderState.ShadowPiece> pieces) {
    }

    default void submitNameTag(PoseStack poseStack, net.minecraft.world.phys.Vec3 nameTagAttachment, int offset, net.minecraft.network.chat.Component name,
                               boolean seeThrough, int lightCoords, net.minecraft.client.renderer.state.level.CameraRenderState camera) {
    }

    default void submitBreakingBlockModel(PoseStack poseStack, java.util.List<? extends net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts,
                                          int progress, boolean isBlockTranslucent) {
    }

    default void submitShapeOutline(PoseStack poseStack, net.minecraft.world.phys.shapes.VoxelShape shape, RenderType renderType, int color, float width, boolean afterTerrain) {
    }

    default void submitMovingBlock(PoseStack poseStack, net.minecraft.client.renderer.block.MovingBlockRenderState movingBlockRenderState, int outlineColor) {
    }

    default void submitQuadParticleGroup(net.minecraft.client.renderer.state.level.QuadParticleRenderState particles) {
    }

    default void submitGizmoPrimitives(net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives.Group group,
                                       net.minecraft.client.renderer.state.level.CameraRenderState camera, boolean onTop) {
    }
}
