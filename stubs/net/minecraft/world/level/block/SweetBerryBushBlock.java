// Stand-in for Minecraft's SweetBerryBushBlock (a bush that bears berries from AGE 2, up to 3).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SweetBerryBushBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);

    public SweetBerryBushBlock() {
        super(0.0f, net.minecraft.world.phys.shapes.Shapes.empty());
    }
}
