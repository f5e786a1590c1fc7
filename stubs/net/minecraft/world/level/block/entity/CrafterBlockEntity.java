// Stand-in for Minecraft's CrafterBlockEntity (a crafter).
package net.minecraft.world.level.block.entity;

public class CrafterBlockEntity extends BlockEntity {
    public CrafterBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
