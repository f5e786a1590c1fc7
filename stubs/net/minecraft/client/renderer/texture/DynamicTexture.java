// Stand-in for Minecraft's DynamicTexture (a texture made from an image in memory; never uploaded here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        super(pixels.getWidth(), pixels.getHeight());
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() { return pixels; }

    public String getLabel() { return label.get(); }

    /** How the texture is sampled; the project sets it and nothing draws here. */
    protected com.mojang.renderpearl.api.textures.GpuSampler sampler;

    public com.mojang.renderpearl.api.textures.GpuSampler getSampler() { return sampler; }

    /** A view the size of the image. */
    public com.mojang.renderpearl.api.textures.GpuTextureView getTextureView() {
        // A new view each call; Minecraft keeps one.
        return new com.mojang.renderpearl.api.textures.GpuTextureView(pixels.getWidth(), pixels.getHeight());
    }

    public void close() { pixels.close(); }
}
