// Stand-in for Minecraft's Fluid (a fluid kind).
package net.minecraft.world.level.material;

public class Fluid {
    private final net.minecraft.world.level.block.Block block;

    /** A fluid kind and the block that holds it in the world. */
    public Fluid(net.minecraft.world.level.block.Block block) {
        this.block = block;
    }

    public net.minecraft.world.level.block.Block block() { return block; }

    private final java.util.Set<net.minecraft.tags.TagKey<Fluid>> tags = new java.util.HashSet<>();

    /** Puts the fluid kind in [keys] when the fluid kind is made. */
    @SafeVarargs
    public final Fluid tagged(net.minecraft.tags.TagKey<Fluid>... keys) {
        tags.addAll(java.util.Arrays.asList(keys));
        return this;
    }

    public boolean isIn(net.minecraft.tags.TagKey<Fluid> key) { return tags.contains(key); }
}
