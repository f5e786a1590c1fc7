// Stand-in for Minecraft's DynamicGpuData (per-draw transform uniforms): writes each transform to its own buffer slice.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class DynamicGpuData {
    public record Transform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
    }

    /** One slice per transform, in the order given. */
    public GpuBufferSlice[] writeTransforms(Transform... transforms) {
        // The transforms' values are never written into the buffer, unlike Minecraft, which
        // uploads them.
        GpuBuffer buffer = new GpuBuffer(transforms.length * 160);
        GpuBufferSlice[] slices = new GpuBufferSlice[transforms.length];
        for (int i = 0; i < transforms.length; i++) slices[i] = new GpuBufferSlice(buffer, i * 160, 160);
        return slices;
    }
}
