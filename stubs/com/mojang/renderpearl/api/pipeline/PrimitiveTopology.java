// Stand-in for RenderPearl's PrimitiveTopology.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    LINES,
    TRIANGLES,
    QUADS
}
