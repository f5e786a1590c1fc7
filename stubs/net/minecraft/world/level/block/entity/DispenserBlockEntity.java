// Stand-in for Minecraft's DispenserBlockEntity (a dispenser's contents).
package net.minecraft.world.level.block.entity;

public class DispenserBlockEntity extends BaseContainerBlockEntity {
    public DispenserBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
