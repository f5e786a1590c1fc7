// Stand-in for RenderPearl's GpuBufferSlice (a range of a GpuBuffer).
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}
