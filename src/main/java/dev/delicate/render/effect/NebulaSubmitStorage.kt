/*
 * Filters scene submits for an outline pass. `order` hands out one `OutlineNodeCollection` per
 * order key, creating it the first time that key is asked for. Each collection drops shadows,
 * text, name tags, particles, gizmos and the other empty overrides. It resubmits models and block
 * models under their outline render type, and sends items straight to the outline feature. All
 * collections read the storage's shared `outlineColor` at submit time, so it should be set before
 * the submits it is meant to colour.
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

internal class NebulaSubmitStorage : SubmitNodeStorage() {
    /**
     * Read on every model, block and item submit rather than captured when a collection is made,
     * so changing it between submits recolours only the later ones.
     */
    var outlineColor: Int = NO_OUTLINE

    /**
     * `getOrPut` returns the same collection for a repeated key: `order(0)` called twice yields
     * one shared collection.
     */
    override fun order(pOrder: Int): SubmitNodeCollection {
        return submitsPerOrder.getOrPut(pOrder) { OutlineNodeCollection() }
    }

    // Drops every submit except models, block models and items, which are redirected to outline render types.
    private inner class OutlineNodeCollection : SubmitNodeCollection(false, seeThrough()) {
        /**
         * The empty bodies discard these submits entirely.
         */
        override fun submitShadow(pPose: PoseStack, pRadius: Float, pPieces: List<EntityRenderState.ShadowPiece>) {
        }

        override fun submitText(
            pPoseStack: PoseStack,
            pX: Float,
            pY: Float,
            pString: FormattedCharSequence,
            pDropShadow: Boolean,
            pDisplayMode: Font.DisplayMode,
            pLightCoords: Int,
            pColor: Int,
            pBackgroundColor: Int,
            pOutlineColor: Int
        ) {
        }

        override fun submitNameTag(
            pPose: PoseStack,
            pNameTagAttachmentPoint: Vec3?,
            pOffset: Int,
            pName: Component,
            pSeeThrough: Boolean,
            pPackedLight: Int,
            pCameraRenderState: CameraRenderState
        ) {
        }

        override fun <S : Any?> submitModel(
            pModel: Model<in S>,
            pState: S & Any,
            pPoseStack: PoseStack,
            pRenderType: RenderType,
            pLightCoords: Int,
            pOverlayCoords: Int,
            pColor: Int,
            pSprite: UvMapping?,
            pOutlineColor: Int
        ) {
            // A render type with no outline variant makes `toOutlineType` return null, and the
            // model is then skipped. `outlineColor` replaces both the caller's colour and the
            // outline colour, while light and overlay pass through unchanged.
            toOutlineType(pRenderType)?.let {
                super.submitModel(
                    pModel,
                    pState,
                    pPoseStack,
                    it,
                    pLightCoords,
                    pOverlayCoords,
                    outlineColor,
                    pSprite,
                    outlineColor
                )
            }
        }

        override fun submitItem(
            pPoseStack: PoseStack,
            pDisplayContext: ItemDisplayContext,
            pLightCoords: Int,
            pOverlayCoords: Int,
            pOutlineColors: Int,
            pAnimatedTextures: IntArray,
            pQuads: ItemQuads,
            pFoilType: ItemStackRenderState.FoilType
        ) {
            // Items skip the render type check and go directly into the outline collection. They
            // use fixed full light, no overlay, empty tints and no foil, and ignore the caller's
            // light, outline colours and animated textures. Copying the pose keeps later pushes
            // and pops on the caller's stack from altering the stored submit.
            outline.submit(
                ItemFeatureRenderer.Submit(
                    pPoseStack.last().copy(),
                    pDisplayContext,
                    FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY,
                    outlineColor,
                    ItemStackRenderState.LayerRenderState.EMPTY_TINTS,
                    pQuads.all(),
                    ItemStackRenderState.FoilType.NONE
                ) as SubmitNode
            )
        }

        override fun submitMovingBlock(pPoseStack: PoseStack, pMovingBlockRenderState: MovingBlockRenderState, pPackedShadeColor: Int) {
        }

        override fun submitBlockModel(
            pPoseStack: PoseStack,
            pRenderType: RenderType,
            pModel: List<BlockStateModelPart>,
            pTintLayers: IntArray,
            pLightCoords: Int,
            pOverlayCoords: Int,
            pOutlineColor: Int
        ) {
            // Same rule as for models, but the tint layers and light are kept and only the outline
            // colour is overridden.
            toOutlineType(pRenderType)?.let {
                super.submitBlockModel(
                    pPoseStack,
                    it,
                    pModel,
                    pTintLayers,
                    pLightCoords,
                    pOverlayCoords,
                    outlineColor
                )
            }
        }

        /**
         * Breaking overlays, shape outlines, flames, leashes, custom geometry, particles and
         * gizmos are all dropped as well.
         */
        override fun submitBreakingBlockModel(
            pPoseStack: PoseStack,
            pModel: List<BlockStateModelPart>,
            pBreakProgress: Int,
            pOnTopOfMovingBlock: Boolean
        ) {
        }

        override fun submitShapeOutline(
            pPoseStack: PoseStack,
            pShape: VoxelShape,
            pRenderType: RenderType,
            pColor: Int,
            pLineWidth: Float,
            pOnTopOfMovingBlock: Boolean
        ) {
        }

        override fun submitFlame(pPoseStack: PoseStack, pState: EntityRenderState, pRotation: Quaternionf) {
        }

        override fun submitLeash(pPoseStack: PoseStack, pLeashState: EntityRenderState.LeashState) {
        }

        override fun submitCustomGeometry(pPoseStack: PoseStack, pRenderType: RenderType, pCustomGeometryRenderer: SubmitNodeCollector.CustomGeometryRenderer) {
        }

        override fun submitQuadParticleGroup(pParticleGroupRenderState: QuadParticleRenderState) {
        }

        override fun submitGizmoPrimitives(
            pGizmoPrimitives: DrawableGizmoPrimitives.Group,
            pCameraRenderState: CameraRenderState,
            pAlwaysOnTop: Boolean
        ) {
        }

        /**
         * A type that is already an outline type is returned unchanged. Otherwise its outline
         * variant is used, or null when it has none, which makes the caller skip the submit.
         */
        private fun toOutlineType(pRenderType: RenderType): RenderType? {
            if (pRenderType.isOutline) {
                return pRenderType
            }
            return pRenderType.outline().orElse(null)
        }
    }

    private companion object {
        const val NO_OUTLINE: Int = -1
        /**
         * Light value given to every item submit in place of the caller's light coordinates.
         */
        const val FULL_BRIGHT: Int = 0xF000F0
    }
}
