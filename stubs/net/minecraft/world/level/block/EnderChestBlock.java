// Stand-in for Minecraft's EnderChestBlock (the ender chest).
package net.minecraft.world.level.block;

public class EnderChestBlock extends Block {
    public EnderChestBlock(float explosionResistance, net.minecraft.world.phys.shapes.VoxelShape shape) {
        super(explosionResistance, shape);
    }
}
