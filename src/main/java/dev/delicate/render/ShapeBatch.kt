/*
 * Collects points for one shape into two LineBatch buffers, stored relative to an origin, and
 * submits them with depth or no-depth render types from RenderTypes2. Instances come from a pool:
 * obtain clears and re-origins one, and reset makes every pooled instance available again, so a
 * batch must not be kept past the next reset. The normal-carrying vertex overload feeds
 * filledBuffer and the plain one feeds lineBuffer.
 */
package dev.delicate.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.renderer.SubmitNodeCollector
import org.joml.Matrix4f
import org.joml.Matrix4fc

class ShapeBatch private constructor() : GeometryBuilder() {
    private val filledBuffer: LineBatch = LineBatch(true)
    private val lineBuffer: LineBatch = LineBatch(false)
    private var offsetX: Double = 0.0
    private var offsetY: Double = 0.0
    private var offsetZ: Double = 0.0

    // Instances are reused; reset() rewinds the pool so obtain() hands them out again
    companion object Pool {
        private val instancePool = ArrayList<ShapeBatch>()
        private var activeCount = 0
        /**
         * Beyond this many pooled instances, obtain creates batches that are not kept for reuse.
         */
        private const val MAX_POOL = 256

        const val FLAG_1: Int = 1 shl 0
        const val FLAG_2: Int = 1 shl 1
        const val FLAG_4: Int = 1 shl 2
        const val FLAG_8: Int = 1 shl 3
        const val FLAG_16: Int = 1 shl 4
        const val FLAG_32: Int = 1 shl 5
        /**
         * The six flags above combined: 1+2+4+8+16+32 = 63 = 0x3F.
         */
        const val ALL_FLAGS: Int = 0x3F

        fun reset() {
            activeCount = 0
        }

        fun obtain(originX: Double, originY: Double, originZ: Double): ShapeBatch {
            val batch: ShapeBatch
            if (activeCount < instancePool.size) {
                batch = instancePool.get(activeCount)
            } else if (instancePool.size < MAX_POOL) {
                batch = ShapeBatch()
                instancePool.add(batch)
            } else {
                batch = ShapeBatch()
            }
            activeCount++
            batch.filledBuffer.clear()
            batch.lineBuffer.clear()
            batch.offsetX = originX
            batch.offsetY = originY
            batch.offsetZ = originZ
            return batch
        }
    }

    override fun vertex(
        x: Double,
        y: Double,
        z: Double,
        nx: Float,
        ny: Float,
        nz: Float,
        color: Int,
        width: Float
    ) {
        // Subtracting the origin before converting to float keeps precision at large coordinates:
        // x 30000000.25 with origin 30000000 stores 0.25 exactly, while 30000000.25 as a float
        // rounds to 30000000.
        this.filledBuffer
            .addPointWithNormal(
                (x - this.offsetX).toFloat(),
                (y - this.offsetY).toFloat(),
                (z - this.offsetZ).toFloat(),
                nx, ny, nz,
                color,
                width
            )
    }

    override fun vertex(
        x: Double,
        y: Double,
        z: Double,
        color: Int
    ) {
        this.lineBuffer
            .addPoint(
                (x - this.offsetX).toFloat(),
                (y - this.offsetY).toFloat(),
                (z - this.offsetZ).toFloat(),
                color
            )
    }

    fun submit(nodeCollector: SubmitNodeCollector, poseStack: PoseStack, transform: Matrix4f?, depth: Boolean) {
        // An empty batch submits nothing and leaves the pose stack untouched.
        if (this.filledBuffer.count == 0 && this.lineBuffer.count == 0) {
            return
        }
        if (transform != null) {
            // Pushed so the transform applies only to this batch; it is popped at the end.
            poseStack.pushPose()
            poseStack.mulPose(transform as Matrix4fc)
        }

        val collector = nodeCollector.order(0)
        // emit receives the pose only when a transform was applied; otherwise it gets null.
        val needsOffset = transform != null
        if (this.lineBuffer.count > 0) {
            collector.submitCustomGeometry(
                poseStack,
                if (depth) RenderTypes2.getQuadsDepthRenderType() else RenderTypes2.getQuadsNoDepthRenderType()
            ) { pose: PoseStack.Pose, buffer: VertexConsumer -> this.lineBuffer.emit(if (needsOffset) pose else null, buffer) }
        }
        if (this.filledBuffer.count > 0) {
            collector.submitCustomGeometry(
                poseStack,
                if (depth) RenderTypes2.getLinesDepthRenderType() else RenderTypes2.getLinesNoDepthRenderType()
            ) { pose: PoseStack.Pose, buffer: VertexConsumer -> this.filledBuffer.emit(if (needsOffset) pose else null, buffer) }
        }
        if (transform != null) {
            poseStack.popPose()
        }
    }
}
