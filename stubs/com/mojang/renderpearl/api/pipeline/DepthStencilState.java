// Stand-in for RenderPearl's DepthStencilState (depth compare and write flag).
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
