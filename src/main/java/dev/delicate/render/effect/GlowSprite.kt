package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.renderpearl.api.pipeline.BlendFunction
import com.mojang.renderpearl.api.pipeline.ColorTargetState
import com.mojang.renderpearl.api.pipeline.CompareOp
import com.mojang.renderpearl.api.pipeline.DepthStencilState
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology
import com.mojang.renderpearl.api.pipeline.RenderPipeline

import dev.delicate.render.gpu.PostProcessor

import kotlin.math.sqrt

import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderSetup
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.resources.Identifier

/**
 * Quad sprites that face the origin they are stored against. It mirrors [GlowRibbon]'s reusable
 * scratch-array design and submits through the same custom-geometry path.
 */
class GlowSprite {
    /**
     * All five sprite arrays share one length; grow() checks only xs and resizes every one of
     * them.
     */
    private var xs = FloatArray(GlowSprite.MAX_SPRITES)
    private var ys = FloatArray(GlowSprite.MAX_SPRITES)
    private var zs = FloatArray(GlowSprite.MAX_SPRITES)

    // Half-edge and packed color per sprite.
    private var sizes = FloatArray(GlowSprite.MAX_SPRITES)
    private var colors = IntArray(GlowSprite.MAX_SPRITES)
    private var pointCount = 0

    // Double origin that points are stored against.
    private var originX = 0.0
    private var originY = 0.0
    private var originZ = 0.0

    val isEmpty: Boolean get() = pointCount == 0

    /** Starts a sprite batch; [x]/[y]/[z] is the origin the points are stored against. */
    fun beginSprites(x: Double, y: Double, z: Double) {
        originX = x
        originY = y
        originZ = z
        pointCount = 0
    }

    /** Appends a point with its half-edge [size] and packed [color]. */
    fun addPoint(x: Double, y: Double, z: Double, size: Float, color: Int) {
        if (pointCount == xs.size) grow()
        // Subtracting in double before narrowing keeps float precision near the origin.
        xs[pointCount] = (x - originX).toFloat()
        ys[pointCount] = (y - originY).toFloat()
        zs[pointCount] = (z - originZ).toFloat()
        sizes[pointCount] = size
        colors[pointCount] = color
        pointCount++
    }

    /** Submits the batch at the current pose. Uses the alpha blend, additive if [additive]. */
    fun submit(collector: SubmitNodeCollector, stack: PoseStack, additive: Boolean) {
        if (pointCount == 0) return
        collector.order(0).submitCustomGeometry(
            stack,
            if (additive) additiveRenderType else translucentRenderType,
        ) { pose, consumer ->
            for (index in 0 until pointCount) emitSprite(pose, consumer, index)
        }
    }

    /**
     * Emits one sprite as a quad perpendicular to the direction from the origin, spanned by a
     * horizontal right axis and the up axis derived from it, with UVs running from -1 to 1.
     */
    private fun emitSprite(pose: PoseStack.Pose, consumer: VertexConsumer, index: Int) {
        val viewX = xs[index]
        val viewY = ys[index]
        val viewZ = zs[index]
        val distance = sqrt(viewX * viewX + viewY * viewY + viewZ * viewZ)
        // A sprite at the origin has no facing direction, and normalizing a near-zero vector would
        // be unstable, so it is skipped.
        if (distance < 1.0E-4F) return
        val forwardX = viewX / distance
        val forwardY = viewY / distance
        val forwardZ = viewZ / distance

        // Forward rotated a quarter turn about Y. This lies in the horizontal plane and is
        // perpendicular to forward.
        val rightX = -forwardZ
        val rightZ = forwardX
        // Its length equals the horizontal part of forward, so it is renormalized. Straight above
        // or below the origin it tends to zero.
        val lengthXZ = sqrt(rightX * rightX + rightZ * rightZ)
        val rx: Float
        val rz: Float
        if (lengthXZ < 1.0E-4F) {
            // Straight above or below the origin: fall back to a fixed right axis.
            rx = 1F
            rz = 0F
        } else {
            rx = rightX / lengthXZ
            rz = rightZ / lengthXZ
        }

        // Up is right crossed with forward, with the terms for right's zero y dropped. Example:
        // forward (0,0,1) gives right (-1,0,0) and up (0,1,0).
        val ux = -rz * forwardY
        val uy = rz * forwardX - rx * forwardZ
        val uz = rx * forwardY

        val size = sizes[index]
        val color = colors[index]
        // Corners are the centre plus or minus right and up, times size. Each edge is therefore 2
        // * size long, and UV (0,0) falls at the centre.
        consumer.addVertex(pose, viewX - (rx + ux) * size, viewY - uy * size, viewZ - (rz + uz) * size)
            .setUv(-1F, -1F).setColor(color)
        consumer.addVertex(pose, viewX + (rx - ux) * size, viewY - uy * size, viewZ + (rz - uz) * size)
            .setUv(1F, -1F).setColor(color)
        consumer.addVertex(pose, viewX + (rx + ux) * size, viewY + uy * size, viewZ + (rz + uz) * size)
            .setUv(1F, 1F).setColor(color)
        consumer.addVertex(pose, viewX - (rx - ux) * size, viewY + uy * size, viewZ - (rz - uz) * size)
            .setUv(-1F, 1F).setColor(color)
    }

    private fun grow() {
        // Doubles from 128 to 256 and so on; existing entries are copied.
        val size = xs.size * 2
        xs = xs.copyOf(size)
        ys = ys.copyOf(size)
        zs = zs.copyOf(size)
        sizes = sizes.copyOf(size)
        colors = colors.copyOf(size)
    }

    /** Builds the additive and translucent sprite pipelines and serves their [RenderType]s. */
    companion object {
        private const val MAX_SPRITES = 128

        private val shaderId = Identifier.fromNamespaceAndPath("delicate", "core/glow_sprite")

        private val additivePipeline: RenderPipeline =
            createPipeline("glow_sprite_additive", BlendFunction.LIGHTNING)
        private val translucentPipeline: RenderPipeline =
            createPipeline("glow_sprite_translucent", BlendFunction.TRANSLUCENT)

        val additiveRenderType: RenderType =
            RenderType.create(
                "delicate_glow_sprite_additive",
                RenderSetup.builder(additivePipeline).createRenderSetup(),
            )

        val translucentRenderType: RenderType =
            RenderType.create(
                "delicate_glow_sprite_translucent",
                RenderSetup.builder(translucentPipeline).sortOnUpload().createRenderSetup(),
            )

        private fun createPipeline(name: String, function: BlendFunction): RenderPipeline =
            PostProcessor.register(
                RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/$name"))
                    .withVertexShader(shaderId)
                    .withFragmentShader(shaderId)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(ColorTargetState(function))
                    .withDepthStencilState(DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .build()
            )

        val isSupported: Boolean
            get() = PostProcessor.isUsable(additivePipeline) && PostProcessor.isUsable(translucentPipeline)
    }
}
