// Stand-in for Minecraft's FluidState (the fluid in a block; the stand-in world holds none, so it is empty).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid == null; }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return fluid != null && fluid.isIn(tag); }

    /** The block that holds this fluid in the world; air for no fluid. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        return (fluid == null ? net.minecraft.world.level.block.Blocks.AIR : fluid.block()).defaultBlockState();
    }
}
