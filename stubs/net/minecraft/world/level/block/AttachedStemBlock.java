// Stand-in for Minecraft's AttachedStemBlock (a stem bent toward the melon or pumpkin it grew, on FACING).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.EnumProperty;

public class AttachedStemBlock extends Block {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = new EnumProperty<>("facing", net.minecraft.core.Direction.class, net.minecraft.core.Direction.NORTH);

    public AttachedStemBlock() {
        super(0.0f, net.minecraft.world.phys.shapes.Shapes.empty());
    }
}
