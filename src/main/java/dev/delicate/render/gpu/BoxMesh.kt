/*
 * Builds box geometry once into two GPU vertex buffers, one for lines and one for fills, with
 * coordinates stored relative to an integer origin. Each frame a caller runs queueForDraw, which
 * records fade and xray settings on the mesh and adds it to a shared pending list. drawAll then
 * opens one render pass on the main render target, builds a camera-relative transform and a fade
 * uniform for each queued mesh, draws its fills and then its lines, and empties the list. A shared
 * gpuFailed flag is set by the first exception in build or drawAll. After that, build only frees
 * old buffers, queueForDraw returns at once and drawAll only clears the queue.
 */
package dev.delicate.render.gpu

import com.mojang.blaze3d.ProjectionType
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.ByteBufferBuilder
import com.mojang.renderpearl.api.buffers.GpuBuffer
import com.mojang.renderpearl.api.buffers.GpuBufferSlice
import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import dev.delicate.DelicateMod
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.RenderStyleModule
import dev.delicate.render.BoxRenderer
import dev.delicate.render.GeometryBuilder
import dev.delicate.render.ViewState
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.DynamicGpuData
import net.minecraft.client.renderer.ProjectionMatrixBuffer
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import java.util.Optional
import java.util.OptionalDouble

/**
 * A prebuilt ESP box mesh: line and fill geometry live in GPU buffers and
 * draw without any per-frame vertex work.
 *
 * Meshes are built relative to a fixed origin and positioned at draw time
 * through a dynamic model transform. The translation is computed from
 * doubles with the camera position subtracted first, before narrowing to float.
 */
class BoxMesh(
    private val label: String,
) {
    /**
     * A null buffer with a zero count means there is no geometry of that kind, and drawBuffer
     * skips that case.
     */
    private var linesBuffer: GpuBuffer? = null
    private var linesIndexCount = 0
    private var fillsBuffer: GpuBuffer? = null
    private var fillsIndexCount = 0
    /**
     * Integer origin that the vertices were stored relative to; drawAll subtracts the camera
     * position from it to place the mesh.
     */
    private var originX = 0
    private var originY = 0
    private var originZ = 0
    /**
     * Per-draw settings written by queueForDraw and read in drawAll. A mesh queued twice in one
     * frame appears twice in the list, and both draws use the last values.
     */
    private var fadeDistance = 0.0
    private var xray = false
    private var fadeAlpha = true

    /**
     * True after release, before any build, or when build emitted nothing or failed before the
     * counts were set.
     */
    val isEmpty: Boolean
        get() = linesIndexCount == 0 && fillsIndexCount == 0

    /** Builds a mesh from [build] emitted relative to the integer origin. */
    fun build(
        originX: Int,
        originY: Int,
        originZ: Int,
        build: (GeometryBuilder) -> Unit,
    ) {
        // Old buffers are freed first, even in the failed state, so a rebuild does not keep the
        // previous mesh's GPU buffers alive.
        release()
        if (gpuFailed) return
        this.originX = originX
        this.originY = originY
        this.originZ = originZ
        try {
            // The no-depth pipelines supply the vertex formats and topologies for both buffers,
            // yet drawAll also draws these same buffers with the depth pipelines.
            val linesFormat = EspPipelines.espLinesFadeNoDepth.getVertexFormatBinding(0)!!
            val fillsFormat = EspPipelines.espFillFadeNoDepth.getVertexFormatBinding(0)!!
            // Both CPU byte builders start at BUFFER_SIZE bytes, and use closes them after the GPU
            // buffers have been created.
            ByteBufferBuilder(BUFFER_SIZE).use { linesBytes ->
                ByteBufferBuilder(BUFFER_SIZE).use { fillsBytes ->
                    val builder =
                        BoxVertexBuilder(
                            BufferBuilder(linesBytes, EspPipelines.espLinesFadeNoDepth.primitiveTopology, linesFormat),
                            BufferBuilder(fillsBytes, EspPipelines.espFillFadeNoDepth.primitiveTopology, fillsFormat),
                            originX,
                            originY,
                            originZ,
                        )
                    build(builder)
                    // A null result leaves that buffer null and its index count zero.
                    builder.lineBuilder.build()?.use { mesh ->
                        linesBuffer = RenderSystem.getDevice().createBuffer({ "$label lines" }, 32, mesh.vertexBuffer())
                        linesIndexCount = mesh.drawState().indexCount()
                    }
                    builder.fillBuilder.build()?.use { mesh ->
                        fillsBuffer = RenderSystem.getDevice().createBuffer({ "$label fills" }, 32, mesh.vertexBuffer())
                        fillsIndexCount = mesh.drawState().indexCount()
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Any failure here switches every BoxMesh to the failed state, since gpuFailed is only
            // ever set to true.
            reportBuildFailure("building $label", throwable)
        }
    }

    /**
     * Queues this mesh for drawing with the shared frame state. Must be
     * called once per frame that the box should show; the engine draws and
     * clears the queue in [drawAll].
     */
    fun queueForDraw(
        fadeDistance: Double,
        xray: Boolean = false,
        fadeAlpha: Boolean = true,
    ) {
        // Empty meshes and the failed state are skipped here, so drawAll only sees meshes that
        // have geometry.
        if (isEmpty || gpuFailed) return
        this.fadeDistance = fadeDistance
        this.xray = xray
        this.fadeAlpha = fadeAlpha
        pendingBoxes.add(this)
    }

    /**
     * Can be called repeatedly, because buffers are nulled after closing and a second call closes
     * nothing; the origin and draw settings are kept.
     */
    fun release() {
        linesBuffer?.close()
        fillsBuffer?.close()
        linesBuffer = null
        fillsBuffer = null
        linesIndexCount = 0
        fillsIndexCount = 0
    }

    private fun drawBuffer(
        pass: RenderPass,
        vertexBuffer: GpuBuffer?,
        indexCount: Int,
        pipeline: RenderPipeline,
        transforms: GpuBufferSlice,
        fade: GpuBufferSlice,
    ) {
        // A missing buffer, or a pipeline that isn't compiled yet, skips this draw silently
        // instead of failing the frame.
        if (vertexBuffer == null || indexCount == 0) return
        val pipelineHandle = PostProcessor.compileIfReady(pipeline) ?: return
        // Index data is shared per topology, and getBuffer(indexCount) supplies indices for this
        // many vertices.
        val indexBuffer = RenderSystem.getSequentialBuffer(pipeline.primitiveTopology)
        pass.setPipeline(pipelineHandle)
        RenderSystem.bindDefaultUniforms(pass)
        pass.setUniform("DynamicTransforms", transforms)
        pass.setUniform("EspFade", fade)
        pass.setIndexBuffer(indexBuffer.getBuffer(indexCount), indexBuffer.type())
        pass.setVertexBuffer(0, vertexBuffer.slice())
        // Draws one instance, starting at index 0 with base vertex 0.
        pass.drawIndexed(indexCount, 1, 0, 0, 0)
    }

    /** Manager facade. */
    companion object BoxMeshManager {
        fun isGpuFailed(): Boolean = gpuFailed

        /** Whether the GPU mesh path can be used at all. */
        fun canUseGpuMeshes(): Boolean =
            !isGpuFailed() &&
                PostProcessor.isUsable(EspPipelines.espLinesFadeNoDepth) &&
                PostProcessor.isUsable(EspPipelines.espFillFadeNoDepth) &&
                PostProcessor.isUsable(EspPipelines.espLinesFadeDepth) &&
                PostProcessor.isUsable(EspPipelines.espFillFadeDepth)

        private fun reportBuildFailure(
            operation: String,
            cause: Throwable,
        ) {
            // Only the first failure is logged.
            if (isGpuFailed()) return
            gpuFailed = true
            DelicateMod.logger.error(
                "GPU box meshes failed while $operation; boxes are drawn every frame instead",
                cause,
            )
        }

        private val settings: RenderStyleModule?
            get() = ModuleRegistry.findModuleByClass(RenderStyleModule::class.java)

        /**
         * Draws every queued mesh in one render pass, and the queue is cleared on every path out
         * of this method.
         */
        fun drawAll() {
            if (pendingBoxes.isEmpty()) return
            if (isGpuFailed() || !ViewState.isReady) {
                // Never strand queued boxes because a frame was skipped.
                pendingBoxes.clear()
                return
            }
            val mainRenderTarget = Minecraft.getInstance().gameRenderer.mainRenderTarget()
            val colorTextureView = mainRenderTarget.colorTextureView
            val depthTextureView = mainRenderTarget.depthTextureView
            // Without both main-target attachments there is nothing to draw into, so the queue is
            // dropped.
            if (colorTextureView == null || depthTextureView == null) {
                pendingBoxes.clear()
                return
            }
            val cameraPos = ViewState.cameraPos
            // Defaults used when RenderStyleModule isn't registered: distance fade on, fade start
            // 0.55.
            val distanceFade = settings?.distanceFade?.value ?: true
            val fadeStart = (settings?.fadeStart?.value ?: 0.55).toFloat()
            // The pulse is read once, so every mesh in this frame shares the same value.
            val pulse = BoxRenderer.pulseFactor

            try {
                // The projection matrix buffer is created on the first draw and reused afterwards.
                val projBuffer =
                    projectionBuffer
                        ?: ProjectionMatrixBuffer("delicate_box_mesh").also { projectionBuffer = it }
                // The current projection is saved and replaced with ViewState's, and the finally
                // block restores it.
                RenderSystem.backupProjectionMatrix()
                RenderSystem.setProjectionMatrix(projBuffer.getBuffer(ViewState.projectionMatrix), ProjectionType.PERSPECTIVE)
                val commandEncoder = RenderSystem.getDevice().createCommandEncoder()
                commandEncoder
                    .createRenderPass(
                        { "Delicate box meshes" },
                        colorTextureView,
                        Optional.empty(),
                        depthTextureView,
                        OptionalDouble.empty(),
                    ).use { pass ->
                        for (mesh in pendingBoxes) {
                            // Subtracting in double before narrowing keeps the offsets small and
                            // precise: origin (100, 64, -20) with camera (100.5, 70.25, -19.75)
                            // gives (-0.5, -6.25, -0.25).
                            cameraOffset.set(
                                (mesh.originX - cameraPos.x).toFloat(),
                                (mesh.originY - cameraPos.y).toFloat(),
                                (mesh.originZ - cameraPos.z).toFloat(),
                            )
                            // The model matrix is the view matrix followed by the camera-relative
                            // translation; these scratch objects are overwritten for each mesh.
                            modelMatrix.set(ViewState.viewMatrix).translate(cameraOffset)
                            // Alpha follows the pulse only when fadeAlpha was set at queue time;
                            // otherwise it stays at 1.
                            tint.set(1f, 1f, 1f, if (mesh.fadeAlpha) pulse else 1f)
                            val slice =
                                RenderSystem.getDynamicUniforms().writeTransforms(
                                    DynamicGpuData.Transform(modelMatrix, tint, cameraOffset, textureMatrix),
                                )[0]

                            // Example: a fade distance of 32 gives 1024, and the vec4 becomes
                            // (1024, fadeStart, 1 or 0 for distance fade, 0).
                            val fadeDistanceSquared = (mesh.fadeDistance * mesh.fadeDistance).toFloat()
                            val fadeSlice =
                                fadeUniform.upload { builder ->
                                    builder.putVec4(fadeDistanceSquared, fadeStart, if (distanceFade) 1f else 0f, 0f)
                                }
                            // xray true selects the Depth variants and false the NoDepth ones; for
                            // each mesh, fills are drawn before lines.
                            val fillPipeline =
                                if (mesh.xray) EspPipelines.espFillFadeDepth else EspPipelines.espFillFadeNoDepth
                            val linesPipeline =
                                if (mesh.xray) EspPipelines.espLinesFadeDepth else EspPipelines.espLinesFadeNoDepth
                            mesh.drawBuffer(pass, mesh.fillsBuffer, mesh.fillsIndexCount, fillPipeline, slice, fadeSlice)
                            mesh.drawBuffer(pass, mesh.linesBuffer, mesh.linesIndexCount, linesPipeline, slice, fadeSlice)
                        }
                    }
            } catch (throwable: Throwable) {
                reportBuildFailure("drawing", throwable)
            } finally {
                // The restore is wrapped so that a failure there cannot stop the queue from being
                // cleared.
                runCatching { RenderSystem.restoreProjectionMatrix() }
                pendingBoxes.clear()
            }
        }

        /**
         * Initial capacity of each temporary byte builder used in build.
         */
        private const val BUFFER_SIZE = 65536

        private val pendingBoxes = ArrayList<BoxMesh>()
        /**
         * Shared by all meshes; once it is true, canUseGpuMeshes returns false and every draw path
         * stops.
         */
        private var gpuFailed = false

        /**
         * One vec4 per mesh, uploaded again before that mesh's draws.
         */
        private val fadeUniform =
            UniformBuffer("Delicate box fade") { builder ->
                builder.putVec4()
            }
        private var projectionBuffer: ProjectionMatrixBuffer? = null
        private val modelMatrix = Matrix4f()
        private val textureMatrix = Matrix4f()
        private val tint = Vector4f()
        private val cameraOffset = Vector3f()
    }

    /** Builds both topologies in one emission pass, origin-relative. */
    private class BoxVertexBuilder(
        val lineBuilder: BufferBuilder,
        val fillBuilder: BufferBuilder,
        private val originX: Int,
        private val originY: Int,
        private val originZ: Int,
    ) : GeometryBuilder() {
        /**
         * Vertices with a normal and a line width go to the line buffer; the color-only overload
         * below goes to the fill buffer.
         */
        override fun vertex(
            x: Double,
            y: Double,
            z: Double,
            nx: Float,
            ny: Float,
            nz: Float,
            color: Int,
            lineWidth: Float,
        ) {
            // Offsetting in double first matters at large coordinates: x 30000001.5 with origin
            // 30000000 stores 1.5 exactly, while floats near 3e7 are spaced 2 apart.
            lineBuilder.addVertex((x - originX).toFloat(), (y - originY).toFloat(), (z - originZ).toFloat()).setColor(color).setNormal(nx, ny, nz).setLineWidth(lineWidth)
        }

        override fun vertex(
            x: Double,
            y: Double,
            z: Double,
            color: Int,
        ) {
            fillBuilder.addVertex((x - originX).toFloat(), (y - originY).toFloat(), (z - originZ).toFloat()).setColor(color)
        }
    }
}
