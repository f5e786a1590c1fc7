// Stand-in for Minecraft's BlockEntity (the extra state a block keeps at one position).
package net.minecraft.world.level.block.entity;

public class BlockEntity {
    private final net.minecraft.core.BlockPos pos;

    public BlockEntity(net.minecraft.core.BlockPos pos) { this.pos = pos.immutable(); }

    public net.minecraft.core.BlockPos getBlockPos() { return pos; }

    private net.minecraft.world.level.Level level;

    /** Set by the level when the block entity is placed in it. */
    public void setLevel(net.minecraft.world.level.Level level) { this.level = level; }

    /** The block this entity belongs to, read from its level (air before it is placed). */
    public net.minecraft.world.level.block.state.BlockState getBlockState() {
        // Minecraft returns the state it was built with.
        return level != null ? level.getBlockState(pos) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}
