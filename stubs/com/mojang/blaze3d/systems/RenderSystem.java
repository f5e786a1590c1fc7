// Stand-in for Blaze3D's RenderSystem: hands out a device and buffers that draw nothing; keeps the projection stack.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.ArrayDeque;
import net.minecraft.client.renderer.DynamicGpuData;

/**
 * Static render state with no GPU behind it: compiled pipelines, index buffers and sampler caches
 * are new objects on each call, while the projection, fog and model-view stack are kept in static
 * fields.
 */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicGpuData DYNAMIC_UNIFORMS = new DynamicGpuData();
    private static final ArrayDeque<GpuBufferSlice> PROJECTIONS = new ArrayDeque<>();
    private static GpuBufferSlice projection;

    private RenderSystem() {
    }

    /**
     * Does no check here, unlike Minecraft's, which throws when called off the render thread.
     */
    public static void assertOnRenderThread() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return new CompiledRenderPipeline(pipeline);
    }

    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return new CompiledRenderPipeline(pipeline);
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return new AutoStorageIndexBuffer();
    }

    public static void backupProjectionMatrix() {
        PROJECTIONS.push(projection == null ? new GpuBufferSlice(new GpuBuffer(0), 0, 0) : projection);
    }

    public static void setProjectionMatrix(GpuBufferSlice matrix, ProjectionType type) {
        projection = matrix;
        projectionType = type;
    }

    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static final org.joml.Matrix4fStack MODEL_VIEW = new org.joml.Matrix4fStack(16);
    private static GpuBufferSlice shaderFog;

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projection;
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }

    public static org.joml.Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    public static void restoreProjectionMatrix() {
        projection = PROJECTIONS.pop();
    }

    public static DynamicGpuData getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static SamplerCache getSamplerCache() {
        return new SamplerCache();
    }

    /** Sequential index buffer, grown to the count asked. */
    public static final class AutoStorageIndexBuffer {
        public GpuBuffer getBuffer(int indexCount) {
            return new GpuBuffer(indexCount * 4);
        }

        public VertexFormat.IndexType type() {
            return VertexFormat.IndexType.INT;
        }
    }

    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) {
            return new GpuSampler(filter, true);
        }

        public GpuSampler getRepeat(FilterMode filter) {
            return new GpuSampler(filter, false);
        }
    }
}
