// Stand-in for Minecraft's AbstractTexture (a texture on the GPU; here only its view, never uploaded).
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class AbstractTexture {
    private final GpuTextureView textureView;

    public AbstractTexture(int width, int height) {
        this.textureView = new GpuTextureView(width, height);
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }
}
