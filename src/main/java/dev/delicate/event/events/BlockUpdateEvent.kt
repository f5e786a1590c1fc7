package dev.delicate.event.events

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState

/** 单方块状态更新。 */
class BlockUpdateEvent(
    val pos: BlockPos,
    val state: BlockState,
)
