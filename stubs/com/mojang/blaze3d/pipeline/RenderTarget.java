// Stand-in for Blaze3D's RenderTarget: a framebuffer of a size, with colour and optional depth textures.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
    public int width;
    public int height;
    public GpuTexture colorTexture;
    public GpuTexture depthTexture;
    public GpuTextureView colorTextureView;
    public GpuTextureView depthTextureView;
    private final GpuFormat colorFormat;
    private final GpuFormat depthFormat;

    public RenderTarget(int width, int height, GpuFormat colorFormat, GpuFormat depthFormat) {
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        colorTexture = new GpuTexture(colorFormat, width, height);
        colorTextureView = new GpuTextureView(width, height);
        depthTexture = depthFormat == null ? null : new GpuTexture(depthFormat, width, height);
        depthTextureView = depthFormat == null ? null : new GpuTextureView(width, height);
    }

    /**
     * This only drops the references; Minecraft's also closes the textures.
     */
    public void destroyBuffers() {
        colorTexture = null;
        depthTexture = null;
        colorTextureView = null;
        depthTextureView = null;
    }
}
