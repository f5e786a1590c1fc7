// Stand-in for Minecraft's ChunkSectionsToRender (the chunk sections drawn this frame).
package net.minecraft.client.renderer.chunk;

public class ChunkSectionsToRender {
}
