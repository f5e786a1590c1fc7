// Stand-in for Minecraft's BeaconBlockEntity (a beacon).
package net.minecraft.world.level.block.entity;

public class BeaconBlockEntity extends BlockEntity {
    public BeaconBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
