// Stand-in for Minecraft's DynamicGpuDataStorageMapped: each write gets its own block of a plain byte buffer; endFrame starts over.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;

/**
 * The label is ignored and blocks live in a heap byte buffer, where Minecraft's writes them into
 * mapped GPU memory.
 */
public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData> {
    private final int blockSize;
    private final int alignment;
    private GpuBuffer buffer;
    private ByteBuffer bytes;
    private int used;

    public DynamicGpuDataStorageMapped(String label, int blockSize, int initialCount, int alignment) {
        this.blockSize = blockSize;
        this.alignment = Math.max(1, alignment);
        grow(Math.max(1, initialCount) * stride());
    }

    private int stride() {
        return (blockSize + alignment - 1) / alignment * alignment;
    }

    private void grow(int size) {
        ByteBuffer next = ByteBuffer.allocate(size);
        if (bytes != null) next.put(bytes.array(), 0, used);
        bytes = next;
        buffer = new GpuBuffer(size);
    }

    public GpuBufferSlice writeData(T data) {
        if (used + stride() > bytes.capacity()) grow(bytes.capacity() * 2);
        ByteBuffer block = ByteBuffer.wrap(bytes.array(), used, blockSize).slice();
        data.write(block);
        GpuBufferSlice slice = new GpuBufferSlice(buffer, used, blockSize);
        used += stride();
        return slice;
    }

    public void endFrame() {
        used = 0;
    }
}
