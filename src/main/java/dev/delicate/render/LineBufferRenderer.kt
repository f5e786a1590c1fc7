/*
 * Keeps one GPU vertex buffer of axis-aligned line segments per long key and draws a chosen set of
 * keys in a single render pass. Each buffer is built with X and Z relative to an integer origin.
 * uploadLines replaces whatever buffer a key held. drawBuffered gathers entries up to a line
 * budget, and drawBatch gives each entry a transform that moves its origin relative to the camera.
 * Any throwable during upload or drawing sets the disabled flag, logs once and closes every
 * buffer; from then on uploads are ignored and drawBuffered returns false.
 */
package dev.delicate.render

import com.mojang.blaze3d.ProjectionType
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.ByteBufferBuilder
import com.mojang.renderpearl.api.buffers.GpuBuffer

import dev.delicate.DelicateMod
import dev.delicate.module.setting.ModColor

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongArrayList

import java.util.Optional
import java.util.OptionalDouble

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.DynamicGpuData
import net.minecraft.client.renderer.ProjectionMatrixBuffer
import net.minecraft.world.phys.Vec3

import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f

object LineBufferRenderer {
    /**
     * indexCount is what gets drawn for the entry, lineCount counts toward the draw limit, and the
     * origin places the buffer in the world.
     */
    private class BufferEntry(
        val buffer: GpuBuffer,
        val indexCount: Int,
        val lineCount: Int,
        val originX: Int,
        val originZ: Int
    )

    private val buffers = Long2ObjectOpenHashMap<BufferEntry>()
    private var disabled = false

    val isDisabled: Boolean get() = disabled

    /**
     * The error is logged only on the first failure, but closeAll runs on every failure.
     */
    private fun handleFailure(stage: String, throwable: Throwable) {
        if (!disabled) {
            disabled = true
            DelicateMod.logger.error(
                "Buffered line rendering failed during $stage; falling back to per-frame rendering",
                throwable
            )
        }
        closeAll()
    }

    /**
     * segments holds four ints per line: minX, minY, minZ, and a packed int with the axis in the
     * top 8 bits and the length in the low 24 bits. It must hold at least lineCount * 4 values.
     */
    fun uploadLines(
        key: Long,
        originX: Int,
        originZ: Int,
        segments: IntArray,
        lineCount: Int,
        color: ModColor
    ) {
        if (disabled) return
        // The key is closed before the zero check, so uploading zero lines removes that key's
        // buffer.
        closeBuffer(key)
        if (lineCount == 0) return

        try {
            val pipeline = RenderTypes2.linesPipeline
            val format = pipeline.getVertexFormatBinding(0)!!
            val byteBuffer = ByteBufferBuilder(lineCount * 4 * format.vertexSize + 1024)
            byteBuffer.use { buf ->
                val builder = BufferBuilder(buf, pipeline.primitiveTopology, format)

                val r = color.red
                val g = color.green
                val b = color.blue
                val a = color.alpha

                var i = 0
                val n = lineCount * 4
                while (i < n) {
                    val minX = segments[i++]
                    val minY = segments[i++]
                    val minZ = segments[i++]
                    val packed = segments[i++]
                    // With packed = 0x02000010, axis is 2 and length is 16, so the line runs 16
                    // blocks along Z from (minX - originX, minY, minZ - originZ).
                    val axis = packed ushr 24
                    val length = (packed and 0xFFFFFF).toFloat()

                    val localMinX = (minX - originX).toFloat()
                    // Y is not made relative; buildTransforms subtracts only the camera's Y to
                    // match.
                    val localMinY = minY.toFloat()
                    val localMinZ = (minZ - originZ).toFloat()
                    val localMaxX = if (axis == 0) localMinX + length else localMinX
                    val localMaxY = if (axis == 1) localMinY + length else localMinY
                    val localMaxZ = if (axis == 2) localMinZ + length else localMinZ
                    // The normal points along the segment's axis. An axis outside 0 to 2 gives a
                    // zero-length line with a zero normal.
                    val nx = if (axis == 0) 1f else 0f
                    val ny = if (axis == 1) 1f else 0f
                    val nz = if (axis == 2) 1f else 0f

                    builder.addVertex(localMinX, localMinY, localMinZ)
                        .setColor(r, g, b, a)
                        .setNormal(nx, ny, nz)
                        .setLineWidth(1.0f)
                    builder.addVertex(localMaxX, localMaxY, localMaxZ)
                        .setColor(r, g, b, a)
                        .setNormal(nx, ny, nz)
                        .setLineWidth(1.0f)
                }

                // A null mesh returns from uploadLines, and use still closes the byte buffer on
                // the way out.
                val meshData = builder.build() ?: return
                meshData.use {
                    val drawState = it.drawState()
                    val gpuBuffer = RenderSystem.getDevice().createBuffer(
                        { "delicate_search_lines" },
                        32,
                        it.vertexBuffer()
                    )
                    // Only vertices are stored; at draw time the indices come from the pipeline's
                    // shared sequential index buffer.
                    buffers[key] = BufferEntry(gpuBuffer, drawState.indexCount(), lineCount, originX, originZ)
                }
            }
        } catch (e: Throwable) {
            handleFailure("vertex upload", e)
        }
    }

    fun closeBuffer(key: Long) {
        // runCatching swallows close errors, so the entry is always removed from the map.
        buffers.remove(key)?.runCatching { buffer.close() }
    }

    fun closeAll() {
        for (entry in buffers.values) {
            entry.runCatching { buffer.close() }
        }
        buffers.clear()
    }

    fun containsBuffer(key: Long): Boolean = buffers.containsKey(key)

    /**
     * The limit is checked before each entry is added, so the last entry may overshoot it. With
     * drawLimit 100 and entries of 60 lines each, two entries (120 lines) are drawn. Keys with no
     * buffer are skipped.
     */
    fun drawBuffered(keys: LongArrayList, cam: Vec3, drawLimit: Int): Boolean {
        if (disabled) return false
        if (keys.isEmpty()) return true

        pending.clear()
        var candidates = 0
        for (i in 0 until keys.size) {
            if (candidates >= drawLimit) break
            val entry = buffers[keys.getLong(i)] ?: continue
            pending.add(entry)
            candidates += entry.lineCount
        }
        return drawBatch(pending, cam)
    }

    private val white = Vector4f(1f, 1f, 1f, 1f)
    private var projectionBuffer: ProjectionMatrixBuffer? = null
    private val identityMatrix = Matrix4f()
    private val offset = Vector3f()
    private val matrices = ArrayList<Matrix4f>(256)
    private val transforms = ArrayList<DynamicGpuData.Transform>(256)
    private val pending = ArrayList<BufferEntry>(256)

    /**
     * The pools only grow. Each pooled Transform wraps its own matrix, so setting the matrix
     * updates the transform in place. The returned array points at pooled objects, which the next
     * call overwrites.
     */
    private fun buildTransforms(
        entries: List<BufferEntry>,
        viewMatrix: Matrix4f,
        cam: Vec3
    ): Array<DynamicGpuData.Transform> {
        while (matrices.size < entries.size) {
            val matrix = Matrix4f()
            matrices.add(matrix)
            transforms.add(DynamicGpuData.Transform(matrix, white, offset, identityMatrix))
        }
        return Array(entries.size) { i ->
            val entry = entries[i]
            // With originX 160 and camera X 150.5, the entry is translated 9.5 along X in
            // camera-relative space.
            val camX = (entry.originX - cam.x).toFloat()
            // Vertices keep their absolute Y, so only the camera's Y is subtracted here.
            val camY = (0.0 - cam.y).toFloat()
            val camZ = (entry.originZ - cam.z).toFloat()
            matrices[i].set(viewMatrix).translate(camX, camY, camZ)
            transforms[i]
        }
    }

    private fun drawBatch(entries: List<BufferEntry>, cam: Vec3): Boolean {
        // The largest index count sizes one shared index buffer that is long enough for every
        // entry.
        val maxIndexCount = entries.maxOfOrNull { it.indexCount } ?: 0
        if (entries.isEmpty() || maxIndexCount == 0) return true

        try {
            val pipeline = RenderTypes2.linesPipeline
            val compiled = RenderSystem.getCompiledPipeline(pipeline)
            val quadIndices = RenderSystem.getSequentialBuffer(pipeline.primitiveTopology)
            val indexBuffer = quadIndices.getBuffer(maxIndexCount)

            val colorTarget = Minecraft.getInstance().gameRenderer.mainRenderTarget()
            val viewMatrix = ViewState.viewMatrix
            val projBuffer = projectionBuffer
                ?: ProjectionMatrixBuffer("delicate_search_proj").also { projectionBuffer = it }

            // The previous projection is saved here and put back both after the pass and in the
            // catch block.
            RenderSystem.backupProjectionMatrix()
            RenderSystem.setProjectionMatrix(
                projBuffer.getBuffer(ViewState.projectionMatrix),
                ProjectionType.PERSPECTIVE
            )

            val transformsArray = buildTransforms(entries, viewMatrix, cam)
            val uniformSlices = RenderSystem.getDynamicUniforms().writeTransforms(*transformsArray)
            val encoder = RenderSystem.getDevice().createCommandEncoder()
            // The pass targets the main target's colour and depth views, and the empty options
            // mean nothing is cleared.
            encoder.createRenderPass(
                { "delicate_search_lines" },
                colorTarget.colorTextureView!!, Optional.empty<Int>(),
                colorTarget.depthTextureView!!, OptionalDouble.empty()
            ).use { pass ->
                pass.setPipeline(compiled)
                RenderSystem.bindDefaultUniforms(pass)
                pass.setIndexBuffer(indexBuffer, quadIndices.type())
                for (i in 0 until entries.size) {
                    val entry = entries[i]
                    // Uniform slices come back in the same order as entries, so slice i belongs to
                    // entry i.
                    pass.setUniform("DynamicTransforms", uniformSlices[i])
                    pass.setVertexBuffer(0, entry.buffer.slice())
                    pass.drawIndexed(entry.indexCount, 1, 0, 0, 0)
                }
            }
            RenderSystem.restoreProjectionMatrix()
            return true
        } catch (e: Throwable) {
            // The restore runs inside runCatching so that a second error cannot replace the
            // original one passed to handleFailure.
            runCatching { RenderSystem.restoreProjectionMatrix() }
            handleFailure("render pass", e)
            return false
        }
    }
}
