// Stand-in for Minecraft's ProjectionMatrixBuffer: a named uniform buffer holding one projection matrix.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

/**
 * The matrix only reaches a field; Minecraft writes it into the returned buffer.
 */
public class ProjectionMatrixBuffer {
    private final String name;
    private final GpuBuffer buffer = new GpuBuffer(64);
    private final Matrix4f matrix = new Matrix4f();

    public ProjectionMatrixBuffer(String name) {
        this.name = name;
    }

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        matrix.set(projection);
        return buffer.slice();
    }
}
