// Stand-in for Blaze3D's BufferBuilder: counts the vertices added and builds a mesh of that size.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
        this.topology = topology;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    /** Null when no vertex was added; quads are drawn as two triangles, six indices per four vertices. */
    public MeshData build() {
        if (vertices == 0) return null;
        int indices = topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        // Only the size is real: the vertex bytes stay zero, unlike Minecraft's builder.
        return new MeshData(ByteBuffer.allocate(vertices * format.getVertexSize()), new MeshData.DrawState(format, vertices, indices));
    }
}
