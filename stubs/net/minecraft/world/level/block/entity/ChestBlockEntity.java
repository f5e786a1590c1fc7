// Stand-in for Minecraft's ChestBlockEntity (a chest's contents).
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    public ChestBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
