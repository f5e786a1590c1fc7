// Stand-in for RenderPearl's GpuTexture (a texture of a format and size).
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public record GpuTexture(GpuFormat format, int width, int height) {
}
