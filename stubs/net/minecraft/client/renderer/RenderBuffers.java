// Stand-in for Minecraft's RenderBuffers (the frame's vertex buffers; none here).
package net.minecraft.client.renderer;

public class RenderBuffers {
}
