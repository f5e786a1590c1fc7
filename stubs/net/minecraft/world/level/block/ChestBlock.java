// Stand-in for Minecraft's ChestBlock: a chest, single until its TYPE says otherwise.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block {
    public static final EnumProperty<ChestType> TYPE = new EnumProperty<>("type", ChestType.class, ChestType.SINGLE);
}
