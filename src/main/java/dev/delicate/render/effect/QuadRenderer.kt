package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.renderpearl.api.pipeline.BlendFunction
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
        panels.clear()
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

    // Floor outlines and wall curtains round rectangles (HoleEsp's glow), stored against the origin.
    private class Panel(val minX: Float, val minZ: Float, val maxX: Float, val maxZ: Float, val y: Float, val size: Float, val curtain: Boolean, val color: Int)

    private val panels = ArrayList<Panel>()

    /** A glowing outline round the floor rectangle at height [y], reaching [width] to each side of its edge. */
    fun addQuad(minX: Double, minZ: Double, maxX: Double, maxZ: Double, y: Double, width: Float, color: Int) {
        panels += Panel((minX - originX).toFloat(), (minZ - originZ).toFloat(), (maxX - originX).toFloat(), (maxZ - originZ).toFloat(), (y - originY).toFloat(), width, false, color)
    }

    /** Light climbing [height] up the rectangle's four walls from [y], fading out at the top. */
    fun addQuad(minX: Double, minZ: Double, maxX: Double, maxZ: Double, y: Double, height: Double, color: Int) {
        panels += Panel((minX - originX).toFloat(), (minZ - originZ).toFloat(), (maxX - originX).toFloat(), (maxZ - originZ).toFloat(), (y - originY).toFloat(), height.toFloat(), true, color)
    }

    /** Submits the outlines and curtains; [additive] adds their light to what is behind, [throughWalls] skips the depth test. */
    fun submitGlow(collector: SubmitNodeCollector, stack: PoseStack, additive: Boolean, throughWalls: Boolean) {
        if (panels.isEmpty()) return
        val type = when {
            additive && throughWalls -> additiveSeeThroughRenderType
            additive -> additiveVisibleRenderType
            throughWalls -> seeThroughRenderType
            else -> visibleRenderType
        }
        collector.order(0).submitCustomGeometry(stack, type) { pose, consumer ->
            for (panel in panels) if (panel.curtain) emitCurtain(pose, consumer, panel) else emitOutline(pose, consumer, panel)
        }
    }

    // One quad per side between the rectangle grown and shrunk by the width; the inner edge stops at the centre.
    private fun emitOutline(pose: PoseStack.Pose, consumer: VertexConsumer, p: Panel) {
        val cx = (p.minX + p.maxX) / 2f
        val cz = (p.minZ + p.maxZ) / 2f
        val outer = floatArrayOf(p.minX - p.size, p.minZ - p.size, p.maxX + p.size, p.maxZ + p.size)
        val inner = floatArrayOf(minOf(p.minX + p.size, cx), minOf(p.minZ + p.size, cz), maxOf(p.maxX - p.size, cx), maxOf(p.maxZ - p.size, cz))
        for (side in SIDES) {
            consumer.addVertex(pose, corner(outer, side[0], 0), p.y, corner(outer, side[1], 1)).setColor(p.color)
            consumer.addVertex(pose, corner(outer, side[2], 0), p.y, corner(outer, side[3], 1)).setColor(p.color)
            consumer.addVertex(pose, corner(inner, side[2], 0), p.y, corner(inner, side[3], 1)).setColor(p.color)
            consumer.addVertex(pose, corner(inner, side[0], 0), p.y, corner(inner, side[1], 1)).setColor(p.color)
        }
    }

    // One upright quad per wall, full colour at the floor and clear at the top.
    private fun emitCurtain(pose: PoseStack.Pose, consumer: VertexConsumer, p: Panel) {
        val rect = floatArrayOf(p.minX, p.minZ, p.maxX, p.maxZ)
        val top = p.y + p.size
        val clear = p.color and 0xFFFFFF
        for (side in SIDES) {
            consumer.addVertex(pose, corner(rect, side[0], 0), p.y, corner(rect, side[1], 1)).setColor(p.color)
            consumer.addVertex(pose, corner(rect, side[2], 0), p.y, corner(rect, side[3], 1)).setColor(p.color)
            consumer.addVertex(pose, corner(rect, side[2], 0), top, corner(rect, side[3], 1)).setColor(clear)
            consumer.addVertex(pose, corner(rect, side[0], 0), top, corner(rect, side[1], 1)).setColor(clear)
        }
    }

    // A sign of -1 picks the rectangle's min on that axis, +1 its max.
    private fun corner(rect: FloatArray, sign: Float, axis: Int): Float = if (sign < 0f) rect[axis] else rect[axis + 2]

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

        private val additiveVisibleRenderType: RenderType = RenderType.create("delicate_glow_quad_additive_visible",
            RenderSetup.builder(createAdditivePipeline("glow_quad_additive_visible", DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))).createRenderSetup())
        private val additiveSeeThroughRenderType: RenderType = RenderType.create("delicate_glow_quad_additive_see_through",
            RenderSetup.builder(createAdditivePipeline("glow_quad_additive_see_through", DepthStencilState(CompareOp.ALWAYS_PASS, false))).createRenderSetup())

        // As the capsule pipelines, with light added instead of blended over.
        private fun createAdditivePipeline(name: String, depth: DepthStencilState): RenderPipeline =
            CapsuleRenderer.createPipeline(name, depth, shaderId, BlendFunction.LIGHTNING)

        fun isAvailable(): Boolean = PostProcessor.isUsable(visiblePipeline) && PostProcessor.isUsable(seeThroughPipeline)
    }
}
