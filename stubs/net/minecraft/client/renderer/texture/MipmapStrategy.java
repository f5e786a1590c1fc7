// Stand-in for Minecraft's MipmapStrategy: how a texture's smaller mip levels are made.
package net.minecraft.client.renderer.texture;

public enum MipmapStrategy {
    MEAN
}
