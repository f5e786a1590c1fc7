/*
 * Collects rounded-rectangle quads into parallel arrays held as shared mutable state on this
 * object, then submits them as one GUI element to the current GuiRenderState. Each
 * drawRoundedRectPrecise call transforms the corners through the pose and records colors and shape
 * values. Pending work is flushed first whenever the render state or scissor changes. beginBatch
 * and endBatch nest through a counter, and outside any batch every draw flushes at once. Each
 * flush hands the element trimmed copies of the arrays, then reuses the buffers for the next
 * batch.
 */
package dev.delicate.render

import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.renderpearl.api.pipeline.BlendFunction
import com.mojang.renderpearl.api.pipeline.ColorTargetState
import com.mojang.renderpearl.api.pipeline.CompareOp
import com.mojang.renderpearl.api.pipeline.DepthStencilState
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology
import com.mojang.renderpearl.api.pipeline.RenderPipeline

import dev.delicate.mixin.accessor.DrawContextAccessor

import kotlin.math.ceil
import kotlin.math.floor

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.navigation.ScreenRectangle
import net.minecraft.client.gui.render.TextureSetup
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.state.gui.GuiElementRenderState
import net.minecraft.client.renderer.state.gui.GuiRenderState
import net.minecraft.resources.Identifier

import org.joml.Matrix3x2fStack
import org.joml.Matrix3x2fc

/**
 * Batches rounded GUI rectangles sharing render state and scissor area into one draw call.
 */
object RoundedRectRenderer {
    private val shaderId: Identifier = Identifier.fromNamespaceAndPath("delicate", "core/rounded_rect")
    /**
     * Building the pipeline inside runCatching leaves it null on failure, so every draw returns
     * early and isAvailable reports false.
     */
    private val pipeline: RenderPipeline? = runCatching {
        RenderPipeline.builder(RenderPipelines.GUI_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/rounded_rect"))
            .withVertexShader(shaderId)
            .withFragmentShader(shaderId)
            .withColorTargetState(ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build()

    }.getOrNull()
    /**
     * Four vertices per quad, each holding x, y, u and v.
     */
    private const val FLOATS_PER_QUAD = 16
    /**
     * Corner radii are divided by this before storage, so a radius of 8 reaches the shader as 0.5.
     */
    private const val RADIUS_SCALE = 16.0f
    /**
     * Nesting depth of open batches; at zero each draw call is flushed immediately.
     */
    private var batchDepth = 0

    /**
     * Render state of the pending rects, compared by identity when the next rect arrives.
     */
    private var renderState: GuiRenderState? = null

    /**
     * Scissor of the pending rects, compared with equals, so a null scissor matches only null.
     */
    private var scissor: ScreenRectangle? = null
    private var elementCount = 0
    /**
     * Initial capacity is 16 rects: 256 floats is 16 quads of 16, and 64 colors is 16 quads of 4;
     * all five arrays grow together.
     */
    private var vertices = FloatArray(256)
    private var colors = IntArray(64)
    private var rectSizes = FloatArray(16)
    private var edgeWidths = FloatArray(16)
    private var cornerRadii = FloatArray(16)
    /**
     * Screen-space bounding box of every pending vertex after the pose transform, used for the
     * element's bounds.
     */
    private var minX = 0.0f
    private var minY = 0.0f
    private var maxX = 0.0f
    private var maxY = 0.0f



    fun isAvailable(): Boolean {
        return pipeline != null
    }


    fun beginBatch() {
        batchDepth++
    }

    fun endBatch() {
        // An unmatched endBatch is ignored, so the depth never goes negative.
        if (batchDepth == 0) return
        if (--batchDepth == 0) flush()
    }

    fun drawRoundedRect(
        extractor: GuiGraphicsExtractor,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        u0: Float,
        v0: Float,
        u1: Float,
        v1: Float,
        colorTopLeft: Int,
        colorTopRight: Int,
        colorBottomRight: Int,
        colorBottomLeft: Int,
        rectSize: Float,
        clipArea: ScreenRectangle?
    ) {
        // The integer overload passes zero edge width and zero corner radius.
        drawRoundedRectPrecise(
            extractor, x0.toFloat(), y0.toFloat(), x1.toFloat(), y1.toFloat(),
            u0, v0, u1, v1,
            colorTopLeft, colorTopRight, colorBottomRight, colorBottomLeft,
            rectSize, 0f, 0f, clipArea
        )
    }

    fun drawRoundedRectPrecise(
        extractor: GuiGraphicsExtractor,
        x0: Float,
        y0: Float,
        x1: Float,
        y1: Float,
        u0: Float,
        v0: Float,
        u1: Float,
        v1: Float,
        colorTopLeft: Int,
        colorTopRight: Int,
        colorBottomRight: Int,
        colorBottomLeft: Int,
        rectSize: Float,
        edgeWidth: Float,
        cornerRadius: Float,
        clipArea: ScreenRectangle?
    ) {
        val pipeline = pipeline ?: return
        // A clip area with no width or height would show nothing, so the rect is dropped.
        if (clipArea != null && (clipArea.width() <= 0 || clipArea.height() <= 0)) return
        val state = (extractor as DrawContextAccessor).guiRenderState
        // Rects under a different state or scissor cannot share one element, so the pending ones
        // are emitted before this rect is stored.
        if (elementCount > 0 && (state !== renderState || clipArea != scissor)) flush()
        renderState = state
        scissor = clipArea
        val pose: Matrix3x2fStack = extractor.pose()
        ensureCapacity()
        val vertexBase = elementCount * FLOATS_PER_QUAD
        val colorBase = elementCount * 4
        // Corners go in the order top-left, bottom-left, bottom-right, top-right, and the colors
        // below follow that same order.
        putVertex(pose, vertexBase, x0, y0, u0, v0)
        putVertex(pose, vertexBase + 4, x0, y1, u0, v1)
        putVertex(pose, vertexBase + 8, x1, y1, u1, v1)
        putVertex(pose, vertexBase + 12, x1, y0, u1, v0)
        colors[colorBase] = colorTopLeft
        colors[colorBase + 1] = colorBottomLeft
        colors[colorBase + 2] = colorBottomRight
        colors[colorBase + 3] = colorTopRight
        rectSizes[elementCount] = rectSize
        edgeWidths[elementCount] = edgeWidth
        cornerRadii[elementCount] = cornerRadius / RADIUS_SCALE
        elementCount++
        if (batchDepth == 0) flush()
    }

    private fun putVertex(pose: Matrix3x2fc, index: Int, x: Float, y: Float, u: Float, v: Float) {
        // Applies the 2x3 affine pose, with m20 and m21 as the translation.
        val ax = pose.m00() * x + pose.m10() * y + pose.m20()
        val ay = pose.m01() * x + pose.m11() * y + pose.m21()
        vertices[index] = ax
        vertices[index + 1] = ay
        vertices[index + 2] = u
        vertices[index + 3] = v
        // This condition holds only for the first vertex of the first pending rect, which resets
        // the box instead of widening a stale one.
        if (elementCount == 0 && index % FLOATS_PER_QUAD == 0) {
            minX = ax
            maxX = ax
            minY = ay
            maxY = ay
        } else {
            if (ax < minX) minX = ax
            if (ax > maxX) maxX = ax
            if (ay < minY) minY = ay
            if (ay > maxY) maxY = ay
        }
    }

    private fun ensureCapacity() {
        // Capacity is keyed to rectSizes and doubles; the 17th rect grows storage to 32 rects, 512
        // floats and 128 colors.
        if (elementCount < rectSizes.size) return
        val next = rectSizes.size * 2
        vertices = vertices.copyOf(next * FLOATS_PER_QUAD)
        colors = colors.copyOf(next * 4)
        rectSizes = rectSizes.copyOf(next)
        edgeWidths = edgeWidths.copyOf(next)
        cornerRadii = cornerRadii.copyOf(next)
    }

    private fun flush() {
        val state = renderState
        val pipe = pipeline
        // With nothing pending, no state or no pipeline, pending rects are discarded so the
        // buffers start empty.
        if (elementCount == 0 || state == null || pipe == null) {
            elementCount = 0
            return
        }
        // Floor and ceil widen the box to whole pixels; minX 10.4 and maxX 20.2 give x 10 and
        // width 11.
        val bounds = ScreenRectangle(
            floor(minX).toInt(),
            floor(minY).toInt(),
            ceil(maxX).toInt() - floor(minX).toInt(),
            ceil(maxY).toInt() - floor(minY).toInt()
        )
        // Trimmed copies give the element its own data, since the shared buffers are overwritten
        // by the next batch.
        val drawVertices = vertices.copyOf(elementCount * FLOATS_PER_QUAD)
        val drawColors = colors.copyOf(elementCount * 4)
        val drawRectSizes = rectSizes.copyOf(elementCount)
        val drawEdgeWidths = edgeWidths.copyOf(elementCount)
        val drawCornerRadii = cornerRadii.copyOf(elementCount)
        state.addGuiElement(
            RoundedRectElement(
                pipe,
                drawVertices,
                drawColors,
                drawRectSizes,
                drawEdgeWidths,
                drawCornerRadii,
                scissor,
                scissor?.intersection(bounds) ?: bounds
            )
        )
        // Only the count is reset; the arrays are kept and overwritten.
        elementCount = 0
    }

    /**
     * Holds one batch's snapshot and replays it as vertices for the chosen pipeline.
     */
    private class RoundedRectElement(
        private val pipeline: RenderPipeline,
        private val vertexData: FloatArray,
        private val colorData: IntArray,
        private val rectSizeData: FloatArray,
        private val edgeWidthData: FloatArray,
        private val cornerRadiusData: FloatArray,

        private val clipArea: ScreenRectangle?,
        private val boundsRect: ScreenRectangle
    ) : GuiElementRenderState {
        /**
         * Emits four vertices per rect in stored order, so color index element*4+vertex lines up
         * with the corner order used when storing.
         */
        override fun buildVertices(vertices: VertexConsumer) {
            (rectSizeData.indices).forEach { element ->
                val rectSize = rectSizeData[element]
                repeat(4) { vertex ->
                    val base = element * FLOATS_PER_QUAD + vertex * 4
                    // Per-rect shape parameters are passed to the shader through the normal attribute
                    vertices.addVertex(vertexData[base], vertexData[base + 1], 0.0f)
                        .setUv(vertexData[base + 2], vertexData[base + 3])
                        .setColor(colorData[element * 4 + vertex])
                        .setNormal(rectSize, edgeWidthData[element], cornerRadiusData[element])
                }
            }
        }

        override fun pipeline(): RenderPipeline = pipeline

        /**
         * No texture is bound, so the UVs serve only as input to the shader.
         */
        override fun textureSetup(): TextureSetup = TextureSetup.noTexture()


        override fun scissorArea(): ScreenRectangle? = clipArea

        /**
         * Already clipped to the scissor when one was set.
         */
        override fun bounds(): ScreenRectangle = boundsRect
    }
}
