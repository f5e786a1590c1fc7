// Stand-in for Minecraft's RespawnAnchorBlock (its CHARGE state property, 0 to 4).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class RespawnAnchorBlock extends Block {
    public static final int MAX_CHARGES = 4;
    public static final IntegerProperty CHARGE = IntegerProperty.create("charges", 0, MAX_CHARGES);
}
