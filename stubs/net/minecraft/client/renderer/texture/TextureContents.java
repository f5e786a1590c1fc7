// Stand-in for Minecraft's TextureContents: a loaded texture's image and how it is sampled.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;

public record TextureContents(NativeImage image, TextureMetadataSection metadata) implements AutoCloseable {
    @Override
    public void close() { image.close(); }
}
