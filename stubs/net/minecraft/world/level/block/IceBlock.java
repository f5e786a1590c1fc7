// Stand-in for Minecraft's IceBlock (ice, which melts into water).
package net.minecraft.world.level.block;

public class IceBlock extends Block {
}
