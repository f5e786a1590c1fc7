// Stand-in for RenderPearl's RenderPass: takes draw commands and does nothing.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;

/**
 * Every setter and draw call has an empty body, so no state is kept between calls.
 */
public class RenderPass implements AutoCloseable {
    public void setPipeline(CompiledRenderPipeline pipeline) {
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void setUniform(String name, com.mojang.renderpearl.api.textures.GpuTextureView view, com.mojang.renderpearl.api.textures.GpuSampler sampler) {
    }

    public void enableScissor(int x, int y, int width, int height) {
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
    }

    @Override
    public void close() {
    }
}
