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

import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderSetup
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.resources.Identifier
import org.joml.Quaternionfc
import org.joml.Vector3f

/**
 * Small turning glass cubes, drawn as custom geometry like [GlowSprite]: each cube is stored
 * against the batch origin with its half-edge, rotation and packed color.
 */
class CapsuleRenderer {
    private var xs = FloatArray(MAX_CAPSULES)
    private var ys = FloatArray(MAX_CAPSULES)
    private var zs = FloatArray(MAX_CAPSULES)
    private var sizes = FloatArray(MAX_CAPSULES)
    private var colors = IntArray(MAX_CAPSULES)

    // Four floats per cube: the rotation quaternion x, y, z, w.
    private var rotations = FloatArray(MAX_CAPSULES * 4)
    private var count = 0

    private var originX = 0.0
    private var originY = 0.0
    private var originZ = 0.0

    private val corner = Vector3f()
    private val rotation = org.joml.Quaternionf()

    val isEmpty: Boolean get() = count == 0

    /** Starts a batch; [x]/[y]/[z] is the origin the cubes are stored against. */
    fun beginCapsules(x: Double, y: Double, z: Double) {
        originX = x
        originY = y
        originZ = z
        count = 0
    }

    /** Appends a cube centred at [x]/[y]/[z] with half-edge [size], turned by [rotation]. */
    fun addCapsule(x: Double, y: Double, z: Double, size: Float, rotation: Quaternionfc, color: Int) {
        if (count == xs.size) grow()
        xs[count] = (x - originX).toFloat()
        ys[count] = (y - originY).toFloat()
        zs[count] = (z - originZ).toFloat()
        sizes[count] = size
        colors[count] = color
        val r = count * 4
        rotations[r] = rotation.x()
        rotations[r + 1] = rotation.y()
        rotations[r + 2] = rotation.z()
        rotations[r + 3] = rotation.w()
        count++
    }

    /** Submits the batch at the current pose; [visible] draws depth-tested, otherwise through walls. */
    fun submit(collector: SubmitNodeCollector, stack: PoseStack, visible: Boolean) {
        if (count == 0) return
        collector.order(0).submitCustomGeometry(stack, if (visible) visibleRenderType else seeThroughRenderType) { pose, consumer ->
            for (index in 0 until count) emitCube(pose, consumer, index)
        }
    }

    private fun emitCube(pose: PoseStack.Pose, consumer: VertexConsumer, index: Int) {
        val r = index * 4
        rotation.set(rotations[r], rotations[r + 1], rotations[r + 2], rotations[r + 3])
        val size = sizes[index]
        val color = colors[index]
        for (face in FACES) {
            for (c in face) {
                // Corner c has bit 0 for x, bit 1 for y and bit 2 for z: set means +size.
                corner.set(
                    if (c and 1 != 0) size else -size,
                    if (c and 2 != 0) size else -size,
                    if (c and 4 != 0) size else -size,
                )
                rotation.transform(corner)
                consumer.addVertex(pose, xs[index] + corner.x, ys[index] + corner.y, zs[index] + corner.z).setColor(color)
            }
        }
    }

    private fun grow() {
        val size = xs.size * 2
        xs = xs.copyOf(size)
        ys = ys.copyOf(size)
        zs = zs.copyOf(size)
        sizes = sizes.copyOf(size)
        colors = colors.copyOf(size)
        rotations = rotations.copyOf(size * 4)
    }

    /** Builds the depth-tested and see-through cube pipelines and serves their [RenderType]s. */
    companion object {
        private const val MAX_CAPSULES = 64

        // The six faces as corner indices, each wound counter-clockwise seen from outside.
        private val FACES = arrayOf(
            intArrayOf(0, 2, 3, 1), intArrayOf(4, 5, 7, 6),
            intArrayOf(0, 1, 5, 4), intArrayOf(2, 6, 7, 3),
            intArrayOf(0, 4, 6, 2), intArrayOf(1, 3, 7, 5),
        )

        private val shaderId = Identifier.fromNamespaceAndPath("delicate", "core/glow_capsule")

        private val visiblePipeline: RenderPipeline =
            createPipeline("glow_capsule_visible", DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        private val seeThroughPipeline: RenderPipeline =
            createPipeline("glow_capsule_see_through", DepthStencilState(CompareOp.ALWAYS_PASS, false))

        private val visibleRenderType: RenderType =
            RenderType.create("delicate_glow_capsule_visible", RenderSetup.builder(visiblePipeline).sortOnUpload().createRenderSetup())
        private val seeThroughRenderType: RenderType =
            RenderType.create("delicate_glow_capsule_see_through", RenderSetup.builder(seeThroughPipeline).sortOnUpload().createRenderSetup())

        /** A translucent, unculled quad pipeline of position and colour, drawn with [shader]. */
        internal fun createPipeline(
            name: String, depth: DepthStencilState, shader: Identifier = shaderId, blend: BlendFunction = BlendFunction.TRANSLUCENT
        ): RenderPipeline =
            PostProcessor.register(
                RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/$name"))
                    .withVertexShader(shader)
                    .withFragmentShader(shader)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(ColorTargetState(blend))
                    .withDepthStencilState(depth)
                    .withCull(false)
                    .build()
            )

        fun isAvailable(): Boolean = PostProcessor.isUsable(visiblePipeline) && PostProcessor.isUsable(seeThroughPipeline)
    }
}
