package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.renderpearl.api.pipeline.CompareOp
import com.mojang.renderpearl.api.pipeline.DepthStencilState
import com.mojang.renderpearl.api.pipeline.RenderPipeline

import dev.delicate.render.gpu.PostProcessor

import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderSetup
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.resources.Identifier

/**
 * Flat square bands lying on the ground, drawn as custom geometry like [CapsuleRenderer]: each
 * band is stored against the batch origin with its reach from the centre, half-width and packed
 * color.
 */
class QuadRenderer {
    private var xs = FloatArray(MAX_QUADS)
    private var ys = FloatArray(MAX_QUADS)
    private var zs = FloatArray(MAX_QUADS)
    private var extents = FloatArray(MAX_QUADS)
    private var halfWidths = FloatArray(MAX_QUADS)
    private var colors = IntArray(MAX_QUADS)
    private var count = 0

    private var originX = 0.0
    private var originY = 0.0
    private var originZ = 0.0

    val isEmpty: Boolean get() = count == 0

    /** Starts a batch; [x]/[y]/[z] is the origin the bands are stored against. */
    fun setOrigin(x: Double, y: Double, z: Double) {
        originX = x
        originY = y
        originZ = z
        count = 0
    }

    /** Appends a band around [x]/[z] at height [y], [extent] out from the centre and [halfWidth] to each side. */
    fun addQuad(x: Double, y: Double, z: Double, extent: Double, halfWidth: Float, color: Int) {
        if (count == xs.size) grow()
        xs[count] = (x - originX).toFloat()
        ys[count] = (y - originY).toFloat()
        zs[count] = (z - originZ).toFloat()
        extents[count] = extent.toFloat()
        halfWidths[count] = halfWidth
        colors[count] = color
        count++
    }

    /**
     * Submits the batch at the current pose; [visible] draws depth-tested, otherwise through
     * walls. [outlineOnly] keeps only a thin edge on each side of every band.
     */
    fun submit(collector: SubmitNodeCollector, stack: PoseStack, visible: Boolean, outlineOnly: Boolean) {
        if (count == 0) return
        collector.order(0).submitCustomGeometry(stack, if (visible) visibleRenderType else seeThroughRenderType) { pose, consumer ->
            for (index in 0 until count) {
                // The inner edge stops at the centre, so a band never folds over itself.
                val inner = (extents[index] - halfWidths[index]).coerceAtLeast(0f)
                val outer = extents[index] + halfWidths[index]
                if (outlineOnly) {
                    emitFrame(pose, consumer, index, inner, minOf(inner + OUTLINE_WIDTH, outer))
                    emitFrame(pose, consumer, index, maxOf(outer - OUTLINE_WIDTH, inner), outer)
                } else {
                    emitFrame(pose, consumer, index, inner, outer)
                }
            }
        }
    }

    // One quad per side, joining the outer square's corners to the inner square's.
    private fun emitFrame(pose: PoseStack.Pose, consumer: VertexConsumer, index: Int, inner: Float, outer: Float) {
        val color = colors[index]
        for (side in SIDES) {
            consumer.addVertex(pose, xs[index] + side[0] * outer, ys[index], zs[index] + side[1] * outer).setColor(color)
            consumer.addVertex(pose, xs[index] + side[2] * outer, ys[index], zs[index] + side[3] * outer).setColor(color)
            consumer.addVertex(pose, xs[index] + side[2] * inner, ys[index], zs[index] + side[3] * inner).setColor(color)
            consumer.addVertex(pose, xs[index] + side[0] * inner, ys[index], zs[index] + side[1] * inner).setColor(color)
        }
    }

    private fun grow() {
        val size = xs.size * 2
        xs = xs.copyOf(size)
        ys = ys.copyOf(size)
        zs = zs.copyOf(size)
        extents = extents.copyOf(size)
        halfWidths = halfWidths.copyOf(size)
        colors = colors.copyOf(size)
    }

    /** Builds the depth-tested and see-through band pipelines and serves their [RenderType]s. */
    companion object {
        private const val MAX_QUADS = 32
        private const val OUTLINE_WIDTH = 0.03f

        // Each side as its start and end corner (x, z signs), going round the square.
        private val SIDES = arrayOf(
            floatArrayOf(-1f, -1f, 1f, -1f), floatArrayOf(1f, -1f, 1f, 1f),
            floatArrayOf(1f, 1f, -1f, 1f), floatArrayOf(-1f, 1f, -1f, -1f),
        )

        private val shaderId = Identifier.fromNamespaceAndPath("delicate", "core/glow_quad")

        private val visiblePipeline: RenderPipeline =
            createPipeline("glow_quad_visible", DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        private val seeThroughPipeline: RenderPipeline =
            createPipeline("glow_quad_see_through", DepthStencilState(CompareOp.ALWAYS_PASS, false))

        private val visibleRenderType: RenderType =
            RenderType.create("delicate_glow_quad_visible", RenderSetup.builder(visiblePipeline).sortOnUpload().createRenderSetup())
        private val seeThroughRenderType: RenderType =
            RenderType.create("delicate_glow_quad_see_through", RenderSetup.builder(seeThroughPipeline).sortOnUpload().createRenderSetup())

        private fun createPipeline(name: String, depth: DepthStencilState): RenderPipeline =
            CapsuleRenderer.createPipeline(name, depth, shaderId)

        fun isAvailable(): Boolean = PostProcessor.isUsable(visiblePipeline) && PostProcessor.isUsable(seeThroughPipeline)
    }
}
