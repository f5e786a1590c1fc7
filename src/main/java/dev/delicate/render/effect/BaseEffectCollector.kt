/*
 * Re-emits only model submissions to a parent collector, swapping each model's render type for one
 * picked by ChamsEffect and putting packed effect settings in place of its light and overlay
 * values. updateEffect caches the two packed keys. submitModel asks the subclass for the parent
 * collector and the ChamsColors pass state on every call, then sends up to two passes of up to two
 * submissions each. Every other submission kind has an empty body, so shadows, text, blocks,
 * items, particles and gizmos are dropped.
 */
package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.gui.Font
import net.minecraft.client.model.Model
import net.minecraft.client.renderer.OrderedSubmitNodeCollector
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.block.MovingBlockRenderState
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.client.renderer.feature.ModelFeatureRenderer
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives
import net.minecraft.client.renderer.item.ItemStackRenderState
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.client.renderer.state.level.QuadParticleRenderState
import net.minecraft.client.renderer.texture.UvMapping
import net.minecraft.client.resources.model.geometry.ItemQuads
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.VoxelShape
import org.joml.Quaternionf

// Set on the light value of submissions made for the secondary pass.
private const val GLOW_LIGHT_BIT = 0x40000000

abstract class BaseEffectCollector : OrderedSubmitNodeCollector {

    /**
     * Until updateEffect is first called, the two keys below stay 0 rather than holding the packed
     * defaults of this object.
     */
    protected var effect: EffectSettings = EffectSettings()

    /**
     * Result of packAppearance, sent in the overlay-coordinates slot of each forwarded model.
     */
    private var appearanceKey: Int = 0

    /**
     * Result of packLighting, sent in the light-coordinates slot, with GLOW_LIGHT_BIT added for
     * secondary submissions.
     */
    private var lightingKey: Int = 0

    /**
     * The keys are packed only here, so changing fields on the same settings object afterwards
     * changes the pass flags read in submitModel but not the keys until this is called again.
     */
    fun updateEffect(settings: EffectSettings) {
        effect = settings
        appearanceKey = settings.packAppearance()
        lightingKey = settings.packLighting()
    }

    override fun <S> submitModel(
        model: Model<in S>,
        state: S & Any,
        poseStack: PoseStack,
        renderType: RenderType,
        lightCoords: Int,
        overlayCoords: Int,
        tintedColor: Int,
        uvMapping: UvMapping?,
        order: Int
    ) {
        // With no parent the submission is dropped.
        val parent = getParentCollector() ?: return
        // Read once so both passes use one settings object.
        val effect = effect
        val passState = getPassState()
        // The order of submissions to the parent is hidden primary, hidden secondary, visible
        // primary, visible secondary. For example, with both passes and both colors enabled a
        // model yields four submissions, and if ChamsEffect returns null for HIDDEN only the two
        // visible ones remain.
        if (effect.hiddenPass) {
            ChamsEffect.getRenderType(renderType, ChamsEffect.DepthMode.HIDDEN, effect.visiblePass, effect.sorted)?.let { renderType ->
                if (passState.primaryEnabled()) {
                    // The incoming lightCoords, overlayCoords, tintedColor and order are not used:
                    // light gets lightingKey, overlay gets appearanceKey, tint comes from the pass
                    // state and order is 0.
                    parent.submitModel(
                        model, state, poseStack, renderType, lightingKey,
                        appearanceKey, passState.hiddenPrimary(), uvMapping, 0
                    )
                }
                if (passState.secondaryEnabled()) {
                    // packLighting never sets bits 30 or 31, so OR-ing in GLOW_LIGHT_BIT keeps the
                    // packed settings intact. For example, 0x03F40CD0 becomes 0x43F40CD0.
                    parent.submitModel(
                        model, state, poseStack, renderType,
                        lightingKey or GLOW_LIGHT_BIT, appearanceKey, passState.hiddenSecondary(), uvMapping, 0
                    )
                }
            }
        }
        // A null here ends the call after any hidden-pass submissions have already been made.
        val renderType = ChamsEffect.getRenderType(renderType, ChamsEffect.DepthMode.VISIBLE, effect.visiblePass, effect.sorted) ?: return
        if (passState.primaryEnabled()) {
            parent.submitModel(
                model, state, poseStack, renderType, lightingKey,
                appearanceKey, passState.visiblePrimary(), uvMapping, 0
            )
        }
        if (passState.secondaryEnabled()) {
            parent.submitModel(
                model, state, poseStack, renderType,
                lightingKey or GLOW_LIGHT_BIT, appearanceKey, passState.visibleSecondary(), uvMapping, 0
            )
        }
    }

    /**
     * This override and all the others down to submitGizmoPrimitives have empty bodies, so those
     * submissions never reach the parent.
     */
    override fun <S> submitCrumblingOverlay(
        model: Model<in S>,
        state: S & Any,
        poseStack: PoseStack,
        renderType: RenderType,
        lightCoords: Int,
        overlayCoords: Int,
        tintedColor: Int,
        breakIntensity: ModelFeatureRenderer.CrumblingOverlay
    ) {
    }

    override fun submitShadow(
        poseStack: PoseStack,
        radius: Float,
        pieces: List<EntityRenderState.ShadowPiece>
    ) {
    }

    override fun submitNameTag(
        poseStack: PoseStack,
        nameTagAttachment: Vec3?,
        offset: Int,
        name: Component,
        forceOnTop: Boolean,
        lightCoords: Int,
        cameraRenderState: CameraRenderState
    ) {
    }

    override fun submitText(
        poseStack: PoseStack,
        x: Float,
        y: Float,
        string: FormattedCharSequence,
        dropShadow: Boolean,
        fontRenderer: Font.DisplayMode,
        lightCoords: Int,
        color: Int,
        flag1: Int,
        flag2: Int
    ) {
    }

    override fun submitTextBackground(
        poseStack: PoseStack,
        x: Float,
        y: Float,
        minX: Float,
        reversed: Float,
        color: Int,
        colorTested: Font.DisplayMode,
        lightCoords: Int
    ) {
    }

    override fun submitFlame(
        poseStack: PoseStack,
        renderState: EntityRenderState,
        rotation: Quaternionf
    ) {
    }

    override fun submitLeash(
        poseStack: PoseStack,
        leashState: EntityRenderState.LeashState
    ) {
    }

    override fun submitMovingBlock(poseStack: PoseStack, movingBlockRenderState: MovingBlockRenderState, lightCoords: Int) {
    }

    override fun submitBlockModel(
        poseStack: PoseStack,
        renderType: RenderType,
        blockParts: List<BlockStateModelPart>,
        tintLayers: IntArray,
        lightCoords: Int,
        overlayCoords: Int,
        outlineColor: Int
    ) {
    }

    override fun submitBreakingBlockModel(
        poseStack: PoseStack,
        blockParts: List<BlockStateModelPart>,
        tintLayers: Int,
        flag: Boolean
    ) {
    }

    override fun submitShapeOutline(
        poseStack: PoseStack,
        shape: VoxelShape,
        lineColor: RenderType,
        packedColor: Int,
        colorExtracted: Float,
        lineWidth: Boolean
    ) {
    }

    override fun submitItem(
        poseStack: PoseStack,
        displayContext: ItemDisplayContext,
        lightCoords: Int,
        overlayCoords: Int,
        tintedColor: Int,
        flag: IntArray,
        vertices: ItemQuads,
        transforms: ItemStackRenderState.FoilType
    ) {
    }

    override fun submitCustomGeometry(
        poseStack: PoseStack,
        renderType: RenderType,
        customGeometryRenderer: SubmitNodeCollector.CustomGeometryRenderer
    ) {
    }

    override fun submitQuadParticleGroup(group: QuadParticleRenderState) {
    }

    override fun submitGizmoPrimitives(
        gizmoPrimitives: DrawableGizmoPrimitives.Group,
        cameraRenderState: CameraRenderState,
        alwaysOnTop: Boolean
    ) {
    }

    /**
     * Looked up on each submitModel call, and a null result drops the submission.
     */
    protected abstract fun getParentCollector(): OrderedSubmitNodeCollector?

    protected abstract fun getPassState(): ChamsColors
}
