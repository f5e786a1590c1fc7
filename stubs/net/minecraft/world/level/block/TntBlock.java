// Stand-in for Minecraft's TntBlock (TNT).
package net.minecraft.world.level.block;

public class TntBlock extends Block {
}
