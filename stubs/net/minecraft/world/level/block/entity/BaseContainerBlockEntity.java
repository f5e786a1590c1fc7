// Stand-in for Minecraft's BaseContainerBlockEntity (a block entity that holds items: chests, barrels, furnaces ...).
package net.minecraft.world.level.block.entity;

public abstract class BaseContainerBlockEntity extends BlockEntity {
    protected BaseContainerBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
