// Stand-in for Minecraft's AnvilBlock (an anvil, a block that falls).
package net.minecraft.world.level.block;

public class AnvilBlock extends FallingBlock {
}
