// Stand-in for RenderPearl's BindGroupLayout (named uniforms of one bind group).
package com.mojang.renderpearl.api.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uniforms keep insertion order; a repeated name replaces the type but keeps its slot.
 */
public final class BindGroupLayout {
    private final Map<String, UniformType> uniforms;

    private BindGroupLayout(Map<String, UniformType> uniforms) {
        this.uniforms = uniforms;
    }

    public Map<String, UniformType> getUniforms() {
        return uniforms;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(new LinkedHashMap<>(uniforms));
        }
    }
}
