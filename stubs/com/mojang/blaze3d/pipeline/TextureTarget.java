// Stand-in for Blaze3D's TextureTarget: an offscreen RenderTarget with a label.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class TextureTarget extends RenderTarget {
    public final String label;

    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, GpuFormat depthFormat) {
        super(width, height, colorFormat, depthFormat);
        this.label = label;
    }
}
