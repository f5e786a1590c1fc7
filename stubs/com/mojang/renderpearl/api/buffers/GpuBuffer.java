// Stand-in for RenderPearl's GpuBuffer: a buffer of the given size that draws nothing.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer implements AutoCloseable {
    private final int size;
    private boolean closed;

    public GpuBuffer(int size) {
        this.size = size;
    }

    public int size() {
        return size;
    }

    public boolean isClosed() {
        return closed;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    @Override
    public void close() {
        closed = true;
    }
}
