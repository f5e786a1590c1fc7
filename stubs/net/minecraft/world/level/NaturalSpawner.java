// Stand-in for Minecraft's NaturalSpawner: the block checks for where a mob may spawn.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** Whether a mob's body fits in [pos]: the block has no collision and holds no fluid. */
    public static boolean isValidEmptySpawnBlock(BlockGetter level, BlockPos pos, BlockState state, FluidState fluid, EntityType<?> type) {
        // Minecraft rejects only full-block collision here, not any collision.
        return state.getCollisionShape(level, pos).isEmpty() && fluid.isEmpty();
    }
}
