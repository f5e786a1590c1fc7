// Stand-in for Minecraft's UvMapping (where a model's texture sits in its atlas).
package net.minecraft.client.renderer.texture;

public class UvMapping {
}
