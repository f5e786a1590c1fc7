// Stand-in for Minecraft's BlockState (a block in the world; here just its block).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }

    /** Property values this state carries; a property never set reads its default. */
    private final java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values =
            new java.util.HashMap<>();

    public <T extends Comparable<T>> T getValue(net.minecraft.world.level.block.state.properties.Property<T> property) {
        Object v = values.get(property);
        return v == null ? property.defaultValue() : property.getValueClass().cast(v);
    }

    /** A copy of this state with [property] set to [value]. */
    public <T extends Comparable<T>> BlockState setValue(net.minecraft.world.level.block.state.properties.Property<T> property, T value) {
        BlockState copy = new BlockState(block);
        copy.values.putAll(values);
        copy.values.put(property, value);
        return copy;
    }

    public boolean is(Block other) { return block == other; }

    public boolean is(net.minecraft.tags.TagKey<Block> tag) { return block.isIn(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    /** Whether the block holds a block entity (a chest, a shulker box ...). */
    public boolean hasBlockEntity() { return block instanceof net.minecraft.world.level.block.BaseEntityBlock; }

    /** The stand-in world holds no fluids, so every block's fluid is empty. */
    public net.minecraft.world.level.material.FluidState getFluidState() { return net.minecraft.world.level.material.FluidState.EMPTY; }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.collisionShape();
    }

    /** The outline shape; the stand-in draws every block by its collision shape. */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape shape = getCollisionShape(level, pos);
        return shape.toAabbs().size() == 1 && shape.bounds().equals(new AABB(0, 0, 0, 1, 1, 1));
    }

    @Override
    public String toString() { return "BlockState{" + block + "}"; }

    /** Whether placing a block here replaces this one; of the stand-in's blocks only air is. */
    public boolean canBeReplaced() { return isAir(); }

    /** The block's hardness: ticks of work at speed 1 scale with it; negative for unbreakable blocks. */
    public float getDestroySpeed(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return getBlock().getDestroyTime(); }

    /**
     * Share of this block one tick of digging removes: the held tool's speed over the hardness,
     * divided by 30 with a tool that drops it and by 100 without. Unbreakable blocks give 0.
     */
    public float getDestroyProgress(net.minecraft.world.entity.player.Player player, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness < 0f) return 0f;
        if (hardness == 0f) return 1f;
        net.minecraft.world.item.ItemStack tool = player.getMainHandItem();
        boolean drops = !requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(this);
        return tool.getDestroySpeed(this) / hardness / (drops ? 30f : 100f);
    }

    public boolean requiresCorrectToolForDrops() { return getBlock().requiresCorrectTool(); }
}
