// Stand-in for Minecraft's NetherWartBlock (nether wart: ripe at AGE 3).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class NetherWartBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);

    public NetherWartBlock() {
        super(0.0f, net.minecraft.world.phys.shapes.Shapes.empty());
    }
}
