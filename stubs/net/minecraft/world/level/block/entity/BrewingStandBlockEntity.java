// Stand-in for Minecraft's BrewingStandBlockEntity (a brewing stand).
package net.minecraft.world.level.block.entity;

public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    public BrewingStandBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
