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
 * A reusable ribbon strip builder. Points are kept in growable scratch arrays, split into segments
 * that each carry their own alpha, and submitted as custom quad geometry through
 * `SubmitNodeCollector.submitCustomGeometry`.
 */
class GlowRibbon {
    /**
     * All five point arrays share one length; grow() checks only xs and resizes every one of them,
     * so they must stay in step.
     */
    private var xs = FloatArray(GlowRibbon.MAX_POINTS)
    private var ys = FloatArray(GlowRibbon.MAX_POINTS)
    private var zs = FloatArray(GlowRibbon.MAX_POINTS)

    // Width and packed color per point.
    private var widths = FloatArray(GlowRibbon.MAX_POINTS)
    private var colors = IntArray(GlowRibbon.MAX_POINTS)

    // First point index and alpha per segment; the segment alpha is written into the UV.
    private var segmentStarts: IntArray = IntArray(16)
    private var segmentAlphas: FloatArray = FloatArray(16)
    private var segmentCount = 0

    private var pointCount = 0

    // Double origin; points are stored relative to it as floats.
    private var originX = 0.0
    private var originY = 0.0
    private var originZ = 0.0

    val isEmpty: Boolean
        get() = pointCount == 0

    /** Starts a strip; [x]/[y]/[z] is the origin the points are stored against. */
    fun beginStrip(x: Double, y: Double, z: Double) {
        originX = x
        originY = y
        originZ = z
        pointCount = 0
        segmentCount = 0
    }

    /** Opens a new segment at the next point; [alpha] is clamped to 0..1. */
    fun startSegment(alpha: Float) {
        // The two segment arrays double together (16, 32, 64 and so on), independently of the
        // point arrays.
        if (segmentCount == segmentStarts.size) {
            segmentStarts = segmentStarts.copyOf(segmentCount * 2)
            segmentAlphas = segmentAlphas.copyOf(segmentCount * 2)
        }
        // A segment begins at the next point to be added. Points added before the first
        // startSegment belong to no segment and are never drawn.
        segmentStarts[segmentCount] = pointCount
        segmentAlphas[segmentCount] = alpha.coerceIn(0F, 1F)
        segmentCount++
    }

    /** Appends a point with its [width] and packed [color]. */
    fun addPoint(
        x: Double,
        y: Double,
        z: Double,
        width: Float,
        color: Int,
    ) {
        if (pointCount == xs.size) grow()
        // Subtracting in double before narrowing keeps float precision near the origin even when
        // absolute coordinates are large.
        xs[pointCount] = (x - originX).toFloat()
        ys[pointCount] = (y - originY).toFloat()
        zs[pointCount] = (z - originZ).toFloat()
        widths[pointCount] = width
        colors[pointCount] = color
        pointCount++
    }

    /**
     * Submits the strip at the current pose. Uses the alpha blend, additive if [additive]. Needs at
     * least one edge (two points).
     */
    fun submit(collector: SubmitNodeCollector, stack: PoseStack, additive: Boolean) {
        // This counts points across all segments; each segment also needs two points of its own,
        // which emitSegment checks.
        if (pointCount < 2) return
        collector.order(0).submitCustomGeometry(
            stack,
            if (additive) additiveRenderType else translucentRenderType,
        ) { pose, consumer ->
            for (segment in 0 until segmentCount) {
                // A segment ends where the next one begins, and the last one ends at pointCount.
                // Quads never bridge two segments, so a new segment leaves a gap.
                val end =
                    if (segment + 1 < segmentCount) {
                        segmentStarts[segment + 1]
                    } else {
                        pointCount
                    }
                emitSegment(pose, consumer, segmentStarts[segment], end, segmentAlphas[segment])
            }
        }
    }

    /**
     * Emits one segment as quads. At each point the edge direction is the tangent crossed with the
     * direction towards the origin, scaled by half the point's width; when that is degenerate the
     * previous direction (initially up) is kept. [alpha] goes into every vertex's U coordinate.
     */
    private fun emitSegment(
        pose: PoseStack.Pose,
        consumer: VertexConsumer,
        start: Int,
        end: Int,
        alpha: Float,
    ) {
        // A segment with a single point has no edge and draws nothing.
        if (end - start < 2) return

        // The edge direction starts as up and is replaced only by a non-degenerate one, so leading
        // degenerate points are widened vertically.
        var nx = 0F
        var ny = 1F
        var nz = 0F
        var prevLx = 0F
        var prevLy = 0F
        var prevLz = 0F
        var prevRx = 0F
        var prevRy = 0F
        var prevRz = 0F

        for (idx in start until end) {
            // Central difference for the tangent; the first and last points fall back to a
            // one-sided difference.
            val next = if (idx + 1 < end) idx + 1 else idx
            val prev = if (idx > start) idx - 1 else idx
            val dx = xs[next] - xs[prev]
            val dy = ys[next] - ys[prev]
            val dz = zs[next] - zs[prev]

            // Tangent crossed with -p, the direction from the point to the origin. Example: p
            // (0,0,-5) with tangent (2,0,0) gives (0,-10,0), length 10, direction (0,-1,0); a
            // width of 0.4 puts the edges at y 0.2 and -0.2.
            val cx = dy * -zs[idx] - dz * -ys[idx]
            val cy = dz * -xs[idx] - dx * -zs[idx]
            val cz = dx * -ys[idx] - dy * -xs[idx]
            val len = sqrt(cx * cx + cy * cy + cz * cz)
            // Near zero when the tangent points at or away from the origin, or the point sits on
            // it; the previous direction is then reused.
            if (len > 1.0E-6F) {
                nx = cx / len
                ny = cy / len
                nz = cz / len
            }
            val half = widths[idx] * 0.5F
            val lx = xs[idx] - nx * half
            val ly = ys[idx] - ny * half
            val lz = zs[idx] - nz * half
            val rx = xs[idx] + nx * half
            val ry = ys[idx] + ny * half
            val rz = zs[idx] + nz * half

            // Each quad joins the previous point's edges to this one's, and each end takes its own
            // point's color. V is 0 on the left edge and 1 on the right.
            if (idx > start) {
                consumer.addVertex(pose, prevLx, prevLy, prevLz).setUv(alpha, 0f).setColor(colors[idx - 1])
                consumer.addVertex(pose, prevRx, prevRy, prevRz).setUv(alpha, 1f).setColor(colors[idx - 1])
                consumer.addVertex(pose, rx, ry, rz).setUv(alpha, 1f).setColor(colors[idx])
                consumer.addVertex(pose, lx, ly, lz).setUv(alpha, 0f).setColor(colors[idx])
            }
            // Saved after emitting, so the first point of a segment only seeds the next quad.
            prevLx = lx
            prevLy = ly
            prevLz = lz
            prevRx = rx
            prevRy = ry
            prevRz = rz
        }
    }

    /** Doubles every scratch array. */
    private fun grow() {
        val size = xs.size * 2
        xs = xs.copyOf(size)
        ys = ys.copyOf(size)
        zs = zs.copyOf(size)
        widths = widths.copyOf(size)
        colors = colors.copyOf(size)
    }

    /** Builds the additive and translucent ribbon pipelines and serves their [RenderType]s. */
    companion object {
        private const val MAX_POINTS = 256

        private val shaderId = Identifier.fromNamespaceAndPath("delicate", "core/glow_ribbon")

        private val additivePipeline: RenderPipeline =
            createPipeline("glow_ribbon_additive", BlendFunction.LIGHTNING)
        private val translucentPipeline: RenderPipeline =
            createPipeline("glow_ribbon_translucent", BlendFunction.TRANSLUCENT)

        val additiveRenderType: RenderType =
            RenderType.create(
                "delicate_glow_ribbon_additive",
                RenderSetup.builder(additivePipeline).createRenderSetup(),
            )

        /**
         * Only the translucent type sorts on upload, because additive blending gives the same
         * result in any draw order.
         */
        val translucentRenderType: RenderType =
            RenderType.create(
                "delicate_glow_ribbon_translucent",
                RenderSetup.builder(translucentPipeline).sortOnUpload().createRenderSetup(),
            )

        /**
         * POSITION_TEX_COLOR matches the addVertex, setUv, setColor order in emitSegment. Culling
         * is off because quad winding follows the strip's direction, so either face may point at
         * the viewer.
         */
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
                    .build(),
            )

        /**
         * Both pipelines are required, since submit can pick either one.
         */
        val isSupported: Boolean
            get() = PostProcessor.isUsable(additivePipeline) && PostProcessor.isUsable(translucentPipeline)
    }
}
