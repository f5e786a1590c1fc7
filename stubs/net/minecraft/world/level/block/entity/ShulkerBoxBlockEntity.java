// Stand-in for Minecraft's ShulkerBoxBlockEntity (a placed shulker box's contents).
package net.minecraft.world.level.block.entity;

public class ShulkerBoxBlockEntity extends BaseContainerBlockEntity {
    public ShulkerBoxBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
