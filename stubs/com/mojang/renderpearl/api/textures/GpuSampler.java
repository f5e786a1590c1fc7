// Stand-in for RenderPearl's GpuSampler (filter of a texture sampler).
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
