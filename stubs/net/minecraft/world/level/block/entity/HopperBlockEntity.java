// Stand-in for Minecraft's HopperBlockEntity (a hopper's contents).
package net.minecraft.world.level.block.entity;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    public HopperBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
