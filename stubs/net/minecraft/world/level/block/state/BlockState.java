// Stand-in for Minecraft's BlockState (a block in the world; here just its block).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends BlockBehaviour.BlockStateBase {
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
        // A property the block lacks reads its default here; Minecraft throws
        // IllegalArgumentException.
        return v == null ? property.defaultValue() : property.getValueClass().cast(v);
    }

    /** A copy of this state with [property] set to [value]. */
    public <T extends Comparable<T>> BlockState setValue(net.minecraft.world.level.block.state.properties.Property<T> property, T value) {
        // Each call makes a new object, so equal states are not ==, unlike Minecraft's shared
        // state instances.
        BlockState copy = new BlockState(block);
        copy.values.putAll(values);
        copy.values.put(property, value);
        return copy;
    }

    public boolean is(Block other) { return block == other; }

    public boolean is(net.minecraft.tags.TagKey<Block> tag) { return block.isIn(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    public net.minecraft.world.MenuProvider getMenuProvider(net.minecraft.world.level.Level level, BlockPos pos) { return block.getMenuProvider(this, level, pos); }

    /** Whether a mob may stand on this block: its top face is sturdy and it is not bedrock. */
    public boolean isValidSpawn(BlockGetter level, BlockPos pos, net.minecraft.world.entity.EntityType<?> type) {
        return isFaceSturdy(level, pos, net.minecraft.core.Direction.UP) && !is(Blocks.BEDROCK);
    }

    /** Whether the block holds a block entity (a chest, a shulker box ...). */
    public boolean hasBlockEntity() { return block instanceof net.minecraft.world.level.block.BaseEntityBlock; }

    /** A water or lava block holds a source of its fluid; every other block holds none. */
    public net.minecraft.world.level.material.FluidState getFluidState() {
        if (block == Blocks.WATER) return new net.minecraft.world.level.material.FluidState(net.minecraft.world.level.material.Fluids.WATER);
        if (block == Blocks.LAVA) return new net.minecraft.world.level.material.FluidState(net.minecraft.world.level.material.Fluids.LAVA);
        return net.minecraft.world.level.material.FluidState.EMPTY;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, net.minecraft.world.phys.shapes.CollisionContext.empty());
    }

    /** The outline shape; the stand-in draws every block by its collision shape. */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return isFullCube(getCollisionShape(level, pos));
    }

    private static boolean isFullCube(VoxelShape shape) {
        return shape.toAabbs().size() == 1 && shape.bounds().equals(new AABB(0, 0, 0, 1, 1, 1));
    }

    /** Whether the face toward direction can hold a block hung on it; the stand-in counts full cubes' faces. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction direction) {
        return isCollisionShapeFullBlock(level, pos);
    }

    /** Whether the block fills its whole cube, so the faces behind it are hidden; the stand-in goes by the collision shape. */
    public boolean isSolidRender() { return isFullCube(block.collisionShape()); }

    @Override
    public String toString() { return "BlockState{" + block + "}"; }

    /** Whether the block can stay at [pos]; the stand-in's blocks need nothing to hold them up. */
    public boolean canSurvive(BlockGetter level, BlockPos pos) { return true; }

    /** Whether placing a block here replaces this one: air and fluids are replaced. */
    public boolean canBeReplaced() { return isAir() || !getFluidState().isEmpty(); }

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
        // Minecraft divides the player's speed, with enchantments and effects; this stub uses the
        // held item's alone.
        return tool.getDestroySpeed(this) / hardness / (drops ? 30f : 100f);
    }

    public boolean requiresCorrectToolForDrops() { return getBlock().requiresCorrectTool(); }
}
