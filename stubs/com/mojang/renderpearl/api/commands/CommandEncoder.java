// Stand-in for RenderPearl's CommandEncoder: opens render passes and clears, doing nothing.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4fc;

/**
 * Clears and copies have empty bodies, and each createRenderPass returns a new RenderPass,
 * ignoring every argument.
 */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor) {
        return new RenderPass();
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }

    public void clearColorTexture(GpuTexture texture, Vector4fc color) {
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination) {
    }

    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc clearColor, GpuTexture depth, double clearDepth) {
    }
}
