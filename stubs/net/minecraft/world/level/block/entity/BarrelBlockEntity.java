// Stand-in for Minecraft's BarrelBlockEntity (a barrel's contents).
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity extends BaseContainerBlockEntity {
    public BarrelBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
