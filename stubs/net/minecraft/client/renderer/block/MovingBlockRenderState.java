// Stand-in for Minecraft's MovingBlockRenderState (a block being moved by a piston, as drawn).
package net.minecraft.client.renderer.block;

public class MovingBlockRenderState {
}
