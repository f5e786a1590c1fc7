/*
 * Batches camera-facing glow quads for one frame and draws them as custom geometry with one of two
 * render types. Each frame calls reset with the camera position, then add once per sprite, which
 * stores each sprite's offset from that camera as floats in parallel arrays that double in size
 * when full. submit walks the batch, and emit builds four vertices per sprite from a basis that
 * faces the camera. The companion builds two pipelines that share one shader and differ only in
 * blend function, passes each through PostPipelines.track, and wraps each in a render type.
 */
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

import dev.delicate.render.gpu.PostPipelines

import kotlin.math.sqrt

import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderSetup
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.resources.Identifier

/**
 * Camera-facing glow quads, drawn as custom geometry with either an additive or a translucent
 * blend. Sprite positions are stored relative to the camera position given to [reset].
 */
class GlowSprites {

    /**
     * Parallel arrays indexed by sprite slot. Entries at or past size are stale data from earlier
     * frames: they are overwritten later, never cleared.
     */
    private var xs = FloatArray(INITIAL)
    private var ys = FloatArray(INITIAL)
    private var zs = FloatArray(INITIAL)
    private var sizes = FloatArray(INITIAL)
    private var colors = IntArray(INITIAL)
    private var size = 0

    private var cameraX = 0.0
    private var cameraY = 0.0
    private var cameraZ = 0.0

    val isEmpty: Boolean get() = size == 0

    /** Start a frame's batch, storing subsequent points relative to (cameraX, cameraY, cameraZ). */
    fun reset(cameraX: Double, cameraY: Double, cameraZ: Double) {
        this.cameraX = cameraX
        this.cameraY = cameraY
        this.cameraZ = cameraZ
        // Only the count is rewound, so the arrays keep their grown capacity for later frames.
        size = 0
    }

    /** Queue one sprite centered at absolute (x, y, z) with half-extent [radius], packed ARGB color. */
    fun add(x: Double, y: Double, z: Double, radius: Float, argb: Int) {
        if (this.size == xs.size) grow()

        // Subtracting in double before narrowing to float keeps precision far from the origin.
        // With x = 10000000.25 and cameraX = 10000000.0, the stored value is 0.25, while a float
        // of x alone has a spacing of 1.0 at that range.
        xs[this.size] = (x - cameraX).toFloat()
        ys[this.size] = (y - cameraY).toFloat()
        zs[this.size] = (z - cameraZ).toFloat()
        sizes[this.size] = radius
        colors[this.size] = argb

        this.size++
    }

    /** Draw every queued sprite. */
    fun submit(collector: SubmitNodeCollector, poseStack: PoseStack, additive: Boolean) {
        // An empty batch submits no geometry at all.
        if (size == 0) return

        collector.order(0).submitCustomGeometry(
            poseStack,
            if (additive) ADDITIVE else TRANSLUCENT,
        ) { pose, buffer ->
            for (i in 0 until size) emit(pose, buffer, i)
        }
    }

    private fun emit(pose: PoseStack.Pose, buffer: VertexConsumer, i: Int) {
        val x = xs[i]
        val y = ys[i]
        val z = zs[i]

        // Positions are camera-relative, so this is the distance to the camera. A sprite at the
        // camera has no view direction and emits nothing.
        val length = sqrt(x * x + y * y + z * z)
        if (length < 0.0001f) return

        // The sprite plane faces the camera: pick an axis perpendicular to the view vector.
        val fx = x / length
        val fy = y / length
        val fz = z / length

        // Right axis is forward crossed with world up (0, 1, 0), which gives (-fz, 0, fx). It
        // always lies in the horizontal plane.
        var rx = -fz
        var rz = fx
        val hLength = sqrt(rx * rx + rz * rz)
        // Looking straight up or down makes the horizontal part vanish. For example, f = (0, 1, 0)
        // gives rx = rz = 0, so the world X axis is used instead.
        if (hLength < 0.0001f) {
            rx = 1.0f
            rz = 0.0f
        } else {
            rx /= hLength
            rz /= hLength
        }

        // Up axis is right crossed with forward, expanded with ry = 0. It is perpendicular to
        // both, so the quad lies in the plane facing the camera.
        val ux = -rz * fy
        val uy = rz * fx - rx * fz
        val uz = rx * fy

        val s = sizes[i]
        val color = colors[i]

        // Corners run bottom-left, bottom-right, top-right, top-left at the center ± right·s ±
        // up·s. The y coordinate has no right term because ry is 0. UVs span -1..1 to mark each
        // corner's offset from the center.
        buffer.addVertex(pose, x - (rx + ux) * s, y - uy * s, z - (rz + uz) * s).setUv(-1.0f, -1.0f).setColor(color)
        buffer.addVertex(pose, x + (rx - ux) * s, y - uy * s, z + (rz - uz) * s).setUv(1.0f, -1.0f).setColor(color)
        buffer.addVertex(pose, x + (rx + ux) * s, y + uy * s, z + (rz + uz) * s).setUv(1.0f, 1.0f).setColor(color)
        buffer.addVertex(pose, x - (rx - ux) * s, y + uy * s, z - (rz - uz) * s).setUv(-1.0f, 1.0f).setColor(color)
    }

    private fun grow() {
        // Capacity doubles from 128 to 256, 512 and so on. All five arrays resize together because
        // add checks only xs.size.
        val capacity = xs.size * 2
        xs = xs.copyOf(capacity)
        ys = ys.copyOf(capacity)
        zs = zs.copyOf(capacity)
        sizes = sizes.copyOf(capacity)
        colors = colors.copyOf(capacity)
    }

    companion object {
        private const val INITIAL = 128

        private val SHADER = Identifier.fromNamespaceAndPath("delicate", "core/glow_sprite")

        private val ADDITIVE_PIPELINE = pipeline("glow_sprite_additive", BlendFunction.LIGHTNING)
        private val TRANSLUCENT_PIPELINE = pipeline("glow_sprite_translucent", BlendFunction.TRANSLUCENT)

        /**
         * The vertex format POSITION_TEX_COLOR matches emit's position, UV and color calls, and
         * the quad topology matches its four vertices per sprite. The depth test does not write
         * depth, so overlapping glows do not hide one another.
         */
        private fun pipeline(name: String, blend: BlendFunction): RenderPipeline =
            PostPipelines.track(
                RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/$name"))
                    .withVertexShader(SHADER)
                    .withFragmentShader(SHADER)
                    .withColorTargetState(ColorTargetState(blend))
                    .withDepthStencilState(DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    // Billboards are drawn regardless of winding.
                    .withCull(false)
                    .build()
            )

        val ADDITIVE: RenderType = RenderType.create(
            "delicate_glow_sprite_additive",
            RenderSetup.builder(ADDITIVE_PIPELINE).createRenderSetup(),
        )

        /**
         * Only the translucent type sorts on upload, since translucent blending depends on draw
         * order.
         */
        val TRANSLUCENT: RenderType = RenderType.create(
            "delicate_glow_sprite_translucent",
            RenderSetup.builder(TRANSLUCENT_PIPELINE).sortOnUpload().createRenderSetup(),
        )

        /** True when both pipelines are usable. */
        val available: Boolean
            get() = PostPipelines.usable(ADDITIVE_PIPELINE) && PostPipelines.usable(TRANSLUCENT_PIPELINE)
    }
}
