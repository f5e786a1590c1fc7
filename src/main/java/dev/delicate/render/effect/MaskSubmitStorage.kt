/*
 * Replaces each ordered submit collection with one that turns models, block models and items into
 * flat-coloured outline submissions, so a frame collected here yields only silhouettes. Models and
 * block models are re-routed through their render type's outline form, with [color] as both tint
 * and outline colour. Items go straight to the outline queue, fully lit and untinted. The inner
 * collection reads [color] at each submit call, so it must be set before the submissions it should
 * affect.
 */
package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.gui.Font
import net.minecraft.client.model.Model
import net.minecraft.client.renderer.SubmitNodeCollection
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.block.MovingBlockRenderState
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.client.renderer.feature.ItemFeatureRenderer
import net.minecraft.client.renderer.feature.submit.SubmitNode
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives
import net.minecraft.client.renderer.item.ItemStackRenderState
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.client.renderer.state.level.QuadParticleRenderState
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.client.renderer.texture.UvMapping
import net.minecraft.client.resources.model.geometry.ItemQuads
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.VoxelShape
import org.joml.Quaternionf

/**
 * A submit node storage whose collections keep only flat-coloured outline versions of models,
 * block models and items, tinted with [color]; every other submission is dropped.
 */
class MaskSubmitStorage : SubmitNodeStorage() {
    /** Tint applied to the whole silhouette. */
    public var color: Int = OPAQUE_WHITE

    /**
     * Collections are created lazily per order index and then reused, so every bucket reached
     * through this method masks its input.
     */
    override fun order(order: Int): SubmitNodeCollection = getSubmitsPerOrder().getOrPut(order) { MaskCollection() }

    /**
     * Being inner lets each submission read the storage's current [color]; a change mid-frame only
     * affects later submissions.
     */
    private inner class MaskCollection : SubmitNodeCollection(false, seeThrough()) {
        override fun <S> submitModel(
            model: Model<in S>,
            state: S & Any,
            poseStack: PoseStack,
            renderType: RenderType,
            lightCoords: Int,
            overlayCoords: Int,
            tintedColor: Int,
            uvMapping: UvMapping?,
            outlineColor: Int,
        ) {
            // use the render type's outline form; types without one stay unmasked
            val outline = outlineType(renderType) ?: return
            // Incoming tint and outline colour are both replaced by [color], while light and
            // overlay coordinates pass through unchanged.
            super.submitModel(
                model, state, poseStack, outline, lightCoords, overlayCoords,
                color, uvMapping, color,
            )
        }

        override fun submitBlockModel(
            poseStack: PoseStack,
            renderType: RenderType,
            modelParts: MutableList<out BlockStateModelPart>,
            tintLayers: IntArray,
            lightCoords: Int,
            overlayCoords: Int,
            outlineColor: Int,
        ) {
            // Block models whose render type has no outline form are skipped entirely.
            val outline = outlineType(renderType) ?: return
            // Tint layers are kept as given, unlike for items, so only the outline colour becomes
            // [color].
            super.submitBlockModel(
                poseStack, outline, modelParts, tintLayers, lightCoords, overlayCoords, color,
            )
        }

        override fun submitItem(
            poseStack: PoseStack,
            displayContext: ItemDisplayContext,
            lightCoords: Int,
            overlayCoords: Int,
            outlineColor: Int,
            tintLayers: IntArray,
            quads: ItemQuads,
            foilType: ItemStackRenderState.FoilType,
        ) {
            // Items skip the superclass and are queued directly. The pose is copied so later stack
            // pushes and pops can't move it, light is forced to full bright, overlay and per-layer
            // tints are cleared, and foil is turned off, so the incoming light, overlay, tint and
            // foil arguments are ignored.
            outline.submit(
                ItemFeatureRenderer.Submit(
                    poseStack.last().copy(),
                    displayContext,
                    FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY,
                    color,
                    ItemStackRenderState.LayerRenderState.EMPTY_TINTS,
                    quads.all(),
                    ItemStackRenderState.FoilType.NONE,
                ) as SubmitNode
            )
        }

        /**
         * The color parameter here shadows the storage's [color] inside this method.
         */
        override fun submitText(poseStack: PoseStack, x: Float, y: Float, string: FormattedCharSequence, dropShadow: Boolean, displayMode: Font.DisplayMode, lightCoords: Int, color: Int, backgroundColor: Int, outlineColor: Int) {
            // this does nothing
        }

        override fun submitFlame(
            poseStack: PoseStack,
            renderState: EntityRenderState,
            rotation: Quaternionf,
        ) {
            // this does nothing
        }

        override fun submitLeash(poseStack: PoseStack, leashState: EntityRenderState.LeashState) {
            // this does nothing
        }

        override fun submitShadow(poseStack: PoseStack, radius: Float, pieces: MutableList<EntityRenderState.ShadowPiece>) {
            // this does nothing
        }

        override fun submitNameTag(poseStack: PoseStack, nameTagAttachment: Vec3?, offset: Int, name: Component, seeThrough: Boolean, lightCoords: Int, camera: CameraRenderState) {
            // this does nothing
        }

        override fun submitBreakingBlockModel(
            poseStack: PoseStack,
            parts: MutableList<out BlockStateModelPart>,
            progress: Int,
            isBlockTranslucent: Boolean,
        ) {
            // this does nothing
        }

        /**
         * As in submitText, the color parameter shadows the storage's [color] within this method.
         */
        override fun submitShapeOutline(
            poseStack: PoseStack,
            shape: VoxelShape,
            renderType: RenderType,
            color: Int,
            width: Float,
            afterTerrain: Boolean,
        ) {
            // this does nothing
        }

        override fun submitMovingBlock(poseStack: PoseStack, movingBlockRenderState: MovingBlockRenderState, outlineColor: Int) {
            // this does nothing
        }

        override fun submitCustomGeometry(poseStack: PoseStack, renderType: RenderType, customGeometryRenderer: SubmitNodeCollector.CustomGeometryRenderer) {
            // this does nothing
        }

        override fun submitQuadParticleGroup(particles: QuadParticleRenderState) {
            // this does nothing
        }

        override fun submitGizmoPrimitives(group: DrawableGizmoPrimitives.Group, camera: CameraRenderState, onTop: Boolean) {
            // this does nothing
        }

        /**
         * Returns the type unchanged when it is already an outline type, otherwise its outline
         * variant, or null when that Optional is empty so the caller drops the submission.
         */
        private fun outlineType(renderType: RenderType): RenderType? =
            if (renderType.isOutline) renderType else renderType.outline().orElse(null)
    }

    private companion object {
        /**
         * -1 sets every bit of the packed ARGB int, giving alpha, red, green and blue all 255.
         */
        const val OPAQUE_WHITE = -1

        /**
         * Packed light with 0xF0 (240) in both the block and sky halves, the brightest level, so
         * masked items ignore scene lighting.
         */
        const val FULL_BRIGHT = 0xF000F0
    }
}
