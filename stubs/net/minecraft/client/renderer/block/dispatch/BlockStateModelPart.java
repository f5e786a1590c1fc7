// Stand-in for Minecraft's BlockStateModelPart (one baked part of a block's model).
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModelPart {
}
