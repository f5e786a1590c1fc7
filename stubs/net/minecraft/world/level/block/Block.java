// Stand-in for Minecraft's Block (a block kind).
package net.minecraft.world.level.block;

public class Block {
    private final float explosionResistance;
    private final net.minecraft.world.phys.shapes.VoxelShape collisionShape;
    private final net.minecraft.world.level.block.state.BlockState defaultState =
            new net.minecraft.world.level.block.state.BlockState(this);

    public Block() {
        this(0.0f, net.minecraft.world.phys.shapes.Shapes.block());
    }

    public Block(float explosionResistance, net.minecraft.world.phys.shapes.VoxelShape collisionShape) {
        this.explosionResistance = explosionResistance;
        this.collisionShape = collisionShape;
    }

    public float getExplosionResistance() { return explosionResistance; }

    public net.minecraft.world.level.block.state.BlockState defaultBlockState() { return defaultState; }

    /** The shape every state of this block collides with (the stand-in has one state per block). */
    public net.minecraft.world.phys.shapes.VoxelShape collisionShape() { return collisionShape; }

    private float destroyTime;
    private boolean requiresCorrectTool;

    /** Sets how hard the block is to dig (negative: it can't be broken) when the block kind is made. */
    public Block strength(float destroyTime) {
        this.destroyTime = destroyTime;
        return this;
    }

    /** Marks the block as dropping only when dug with the right tool. */
    public Block requiresCorrectToolForDrops() {
        this.requiresCorrectTool = true;
        return this;
    }

    public float getDestroyTime() { return destroyTime; }

    public boolean requiresCorrectTool() { return requiresCorrectTool; }

    public float defaultDestroyTime() { return destroyTime; }

    private final java.util.Set<net.minecraft.tags.TagKey<Block>> tags = new java.util.HashSet<>();

    /** Puts the block kind in [keys] when the block kind is made. */
    @SafeVarargs
    public final Block tagged(net.minecraft.tags.TagKey<Block>... keys) {
        tags.addAll(java.util.Arrays.asList(keys));
        return this;
    }

    public boolean isIn(net.minecraft.tags.TagKey<Block> key) { return tags.contains(key); }
}
