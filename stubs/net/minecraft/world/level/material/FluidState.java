// Stand-in for Minecraft's FluidState (the fluid in a block; the stand-in world holds none, so it is empty).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final Fluid fluid;

    private final boolean source;

    public FluidState(Fluid fluid) {
        this(fluid, true);
    }

    /** A fluid that is a full source block, or (source false) one flowing out of one. */
    public FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    public boolean isSource() { return fluid != null && source; }

    public boolean isSourceOfType(Fluid type) { return isSource() && fluid == type; }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid == null; }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return fluid != null && fluid.isIn(tag); }

    /** The block that holds this fluid in the world; air for no fluid. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        // The source flag is ignored; Minecraft also sets the block's fluid level.
        return (fluid == null ? net.minecraft.world.level.block.Blocks.AIR : fluid.block()).defaultBlockState();
    }
}
