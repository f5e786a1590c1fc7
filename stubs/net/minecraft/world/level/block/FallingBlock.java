// Stand-in for Minecraft's FallingBlock (a block that falls when unsupported, like sand).
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
}
