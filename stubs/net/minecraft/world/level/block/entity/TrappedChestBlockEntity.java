// Stand-in for Minecraft's TrappedChestBlockEntity (a trapped chest's contents).
package net.minecraft.world.level.block.entity;

public class TrappedChestBlockEntity extends ChestBlockEntity {
    public TrappedChestBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
