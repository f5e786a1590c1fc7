// Stand-in for Minecraft's ChestBlock: a chest, single until its TYPE says otherwise.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block {
    public static final EnumProperty<ChestType> TYPE = new EnumProperty<>("type", ChestType.class, ChestType.SINGLE);
    /** The side the chest's front faces. */
    public static final EnumProperty<net.minecraft.core.Direction> FACING = new EnumProperty<>("facing", net.minecraft.core.Direction.class, net.minecraft.core.Direction.NORTH);

    /** For half of a double chest, the direction of its other half: clockwise of the front for LEFT, counter-clockwise for RIGHT. */
    public static net.minecraft.core.Direction getConnectedDirection(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.core.Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }
}
