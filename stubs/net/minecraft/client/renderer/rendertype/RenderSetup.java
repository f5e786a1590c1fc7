// Stand-in for Minecraft's RenderSetup (pipeline and layering of a render type).
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public record RenderSetup(RenderPipeline pipeline, LayeringTransform layeringTransform) {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private LayeringTransform layering = LayeringTransform.NO_LAYERING;

        Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder setLayeringTransform(LayeringTransform layering) {
            this.layering = layering;
            return this;
        }

        /** Translucent geometry sorted back to front on upload (order only; nothing is drawn here). */
        public Builder sortOnUpload() {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, layering);
        }
    }
}
