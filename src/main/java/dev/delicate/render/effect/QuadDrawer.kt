/*
 * Draws one indexed batch from a caller-supplied vertex buffer into an already open render pass,
 * using a given pipeline, the current view matrix and one named uniform block. It returns false
 * and leaves the pass untouched when the pipeline is not compiled yet, so callers can skip the
 * effect for that frame.
 */
package dev.delicate.render.effect

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.buffers.GpuBuffer
import com.mojang.renderpearl.api.buffers.GpuBufferSlice
import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology
import com.mojang.renderpearl.api.pipeline.RenderPipeline

import dev.delicate.render.ViewState
import dev.delicate.render.gpu.PostProcessor

import net.minecraft.client.renderer.DynamicGpuData

import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f

object QuadDrawer {
    /**
     * Number of indices taken from the shared sequential quad index buffer; the vertex buffer must
     * hold enough vertices for all of them.
     */
    private const val QUAD_INDEX_COUNT = 36
    private val WHITE_COLOR = Vector4f(1f, 1f, 1f, 1f)
    private val ZERO_OFFSET = Vector3f()
    private val IDENTITY_MATRIX = Matrix4f()

    fun drawQuad(pipeline: RenderPipeline, vbo: GpuBuffer, pass: RenderPass, uniformName: String, uniformSlice: GpuBufferSlice, textureBinds: (RenderPass) -> Unit = {}): Boolean {
        // Bails out before any pass state is set, so a false result means nothing was bound or
        // drawn.
        val compiled = PostProcessor.compileIfReady(pipeline) ?: return false
        val indexBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS)
        val dynamicTransforms = RenderSystem.getDynamicUniforms()
        // Writes a single transform (current view matrix, opaque white tint, no offset, identity
        // texture matrix) and takes the one slice that comes back.
        val transformSlice = dynamicTransforms.writeTransforms(DynamicGpuData.Transform(ViewState.viewMatrix, WHITE_COLOR, ZERO_OFFSET, IDENTITY_MATRIX))[0]
        pass.setPipeline(compiled)
        RenderSystem.bindDefaultUniforms(pass)
        pass.setUniform("DynamicTransforms", transformSlice)
        pass.setUniform(uniformName, uniformSlice)
        // Runs after the pipeline is set, so any samplers the callback binds attach to this
        // pipeline's layout.
        textureBinds(pass)
        pass.setVertexBuffer(0, vbo.slice())
        pass.setIndexBuffer(indexBuffer.getBuffer(QUAD_INDEX_COUNT), indexBuffer.type())
        pass.drawIndexed(QUAD_INDEX_COUNT, 1, 0, 0, 0)
        return true
    }
}
