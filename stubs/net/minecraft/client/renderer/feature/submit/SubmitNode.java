// Stand-in for Minecraft's SubmitNode (one thing submitted for drawing).
package net.minecraft.client.renderer.feature.submit;

public interface SubmitNode {
}
