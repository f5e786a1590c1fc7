// Stand-in for Minecraft's EnderChestBlockEntity (an ender chest).
package net.minecraft.world.level.block.entity;

public class EnderChestBlockEntity extends BlockEntity {
    public EnderChestBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
