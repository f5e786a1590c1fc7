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
}
