// Stand-in for Blaze3D's MeshData: the vertices a BufferBuilder built, and their draw state.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/**
 * close frees nothing here, unlike Minecraft's MeshData, which releases its buffers.
 */
public class MeshData implements AutoCloseable {
    public record DrawState(VertexFormat format, int vertexCount, int indexCount) {
    }

    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
    }
}
