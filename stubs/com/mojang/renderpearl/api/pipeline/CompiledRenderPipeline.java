// Stand-in for RenderPearl's CompiledRenderPipeline: the pipeline it was compiled from.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {
}
