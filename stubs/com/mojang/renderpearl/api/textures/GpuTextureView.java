// Stand-in for RenderPearl's GpuTextureView (a view of a texture, by size).
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(int width, int height) {
}
