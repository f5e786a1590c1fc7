// Stand-in for RenderPearl's UniformType.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER,
    COMBINED_IMAGE_SAMPLER
}
