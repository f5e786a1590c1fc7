/*
 * Pairs a block position with the block state reported for it.
 */
package dev.delicate.event.events

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState

class BlockStateChangeEvent(
    val pos: BlockPos,
    val state: BlockState,
)
