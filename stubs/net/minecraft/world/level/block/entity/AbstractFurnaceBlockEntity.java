// Stand-in for Minecraft's AbstractFurnaceBlockEntity (a furnace, smoker or blast furnace).
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public AbstractFurnaceBlockEntity(net.minecraft.core.BlockPos pos) { super(pos); }
}
