// Stand-in for RenderPearl's RenderPipeline (shaders, states and vertex layout of a draw) and its builder.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.resources.Identifier;

/**
 * Pipeline settings held in fields and read by getters; Builder collects them, optionally seeded
 * from snippets, and build() makes a pipeline with exactly one colour target and a push-constant
 * size and sort key of 0.
 */
public class RenderPipeline {
    /** Vertex and fragment shader ids. */
    public record Shaders(Identifier vertex, Identifier fragment) {
    }

    private final Identifier location;
    private final Shaders shaders;
    private final List<String> shaderDefines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final List<ColorTargetState> colorTargetStates;
    private final DepthStencilState depthStencilState;
    private final PolygonMode polygonMode;
    private final boolean cull;
    private final List<VertexFormat> vertexFormatBindings;
    private final PrimitiveTopology primitiveTopology;
    private final int pushConstantSize;
    private final int sortKey;

    public RenderPipeline(Identifier location, Shaders shaders, List<String> shaderDefines, List<BindGroupLayout> bindGroupLayouts,
                          ColorTargetState[] colorTargetStates, DepthStencilState depthStencilState, PolygonMode polygonMode,
                          boolean cull, VertexFormat[] vertexFormatBindings, PrimitiveTopology primitiveTopology,
                          int pushConstantSize, int sortKey) {
        this.location = location;
        this.shaders = shaders;
        this.shaderDefines = List.copyOf(shaderDefines);
        this.bindGroupLayouts = List.copyOf(bindGroupLayouts);
        this.colorTargetStates = List.of(colorTargetStates);
        this.depthStencilState = depthStencilState;
        this.polygonMode = polygonMode;
        this.cull = cull;
        this.vertexFormatBindings = Arrays.asList(vertexFormatBindings);
        this.primitiveTopology = primitiveTopology;
        this.pushConstantSize = pushConstantSize;
        this.sortKey = sortKey;
    }

    public Identifier getLocation() { return location; }
    public Shaders getShaders() { return shaders; }
    public List<String> getShaderDefines() { return shaderDefines; }
    public List<BindGroupLayout> getBindGroupLayouts() { return bindGroupLayouts; }
    public List<ColorTargetState> getColorTargetStates() { return colorTargetStates; }
    public DepthStencilState getDepthStencilState() { return depthStencilState; }
    public PolygonMode getPolygonMode() { return polygonMode; }
    public boolean isCull() { return cull; }
    public List<VertexFormat> getVertexFormatBindings() { return vertexFormatBindings; }
    public PrimitiveTopology getPrimitiveTopology() { return primitiveTopology; }
    public int pushConstantSize() { return pushConstantSize; }
    public int getSortKey() { return sortKey; }

    /** The vertex format bound at the slot, or null when none is. */
    public VertexFormat getVertexFormatBinding(int slot) {
        return slot < vertexFormatBindings.size() ? vertexFormatBindings.get(slot) : null;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** A builder starting from the given pipelines' settings, later ones winning. */
    public static Builder builder(RenderPipeline... snippets) {
        Builder b = new Builder();
        for (RenderPipeline p : snippets) b.copyFrom(p);
        return b;
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<String> defines = new ArrayList<>();
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private ColorTargetState colorTarget = ColorTargetState.DEFAULT;
        private DepthStencilState depth = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);
        private PolygonMode polygonMode = PolygonMode.FILL;
        private boolean cull = true;
        private final List<VertexFormat> bindings = new ArrayList<>();
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;

        /**
         * Defines and layouts add up across snippets, while depth, polygon mode, cull, bindings
         * and topology are replaced outright by each snippet, so builder(a, b) takes b's cull and
         * bindings whatever a had.
         */
        void copyFrom(RenderPipeline p) {
            if (p.location != null) location = p.location;
            if (p.shaders != null) { vertexShader = p.shaders.vertex(); fragmentShader = p.shaders.fragment(); }
            defines.addAll(p.shaderDefines);
            layouts.addAll(p.bindGroupLayouts);
            if (!p.colorTargetStates.isEmpty()) colorTarget = p.colorTargetStates.get(0);
            depth = p.depthStencilState;
            polygonMode = p.polygonMode;
            cull = p.cull;
            bindings.clear();
            bindings.addAll(p.vertexFormatBindings);
            topology = p.primitiveTopology;
        }

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier id) { this.vertexShader = id; return this; }
        public Builder withFragmentShader(Identifier id) { this.fragmentShader = id; return this; }
        public Builder withShaderDefine(String define) { defines.add(define); return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { layouts.add(layout); return this; }
        public Builder withColorTargetState(ColorTargetState state) { this.colorTarget = state; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { this.depth = state; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }

        /**
         * Slots below the one set are padded with null, so withVertexBinding(2, f) on an empty
         * list gives [null, null, f] and getVertexFormatBinding(0) then returns null.
         */
        public Builder withVertexBinding(int slot, VertexFormat format) {
            while (bindings.size() <= slot) bindings.add(null);
            bindings.set(slot, format);
            return this;
        }

        /** Fails like the host's builder when the location or a shader is missing. */
        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Missing location");
            if (vertexShader == null || fragmentShader == null) throw new IllegalStateException("Missing shader for " + location);
            return new RenderPipeline(location, new Shaders(vertexShader, fragmentShader), defines, layouts,
                new ColorTargetState[]{colorTarget}, depth, polygonMode, cull, bindings.toArray(new VertexFormat[0]), topology, 0, 0);
        }
    }
}
