// Stand-in for Minecraft's BlockStateProperties (the block-state properties the project reads).
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    private BlockStateProperties() {}

    /** The way a block such as a piston faces. */
    /** Whether a piston's head is out. */
    public static final BooleanProperty EXTENDED = new BooleanProperty("extended");

    public static final EnumProperty<net.minecraft.core.Direction> FACING = new EnumProperty<>("facing", net.minecraft.core.Direction.class, net.minecraft.core.Direction.NORTH);

    /** A note block's sound, from the block under it. */
    public static final EnumProperty<NoteBlockInstrument> NOTEBLOCK_INSTRUMENT = new EnumProperty<>("instrument", NoteBlockInstrument.class, NoteBlockInstrument.HARP);

    /** A note block's pitch, 0 to 24. */
    public static final IntegerProperty NOTE = IntegerProperty.create("note", 0, 24);
}
