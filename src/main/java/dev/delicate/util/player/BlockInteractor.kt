package dev.delicate.util.player

import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState

/** Digging blocks from the client's side. */
object BlockInteractor {
    /** Whether [state] at [pos] can be dug: there is a block, and it isn't unbreakable (negative hardness). */
    fun isBreakableState(state: BlockState, level: Level, pos: BlockPos): Boolean =
        !state.isAir && state.getDestroySpeed(level, pos) >= 0f
}
