// Stand-in for Minecraft's Fluids (the fluid kinds the project names).
package net.minecraft.world.level.material;

public final class Fluids {
    private Fluids() {}

    public static final Fluid WATER = new Fluid(net.minecraft.world.level.block.Blocks.WATER).tagged(net.minecraft.tags.FluidTags.WATER);
    public static final Fluid LAVA = new Fluid(net.minecraft.world.level.block.Blocks.LAVA).tagged(net.minecraft.tags.FluidTags.LAVA);
}
