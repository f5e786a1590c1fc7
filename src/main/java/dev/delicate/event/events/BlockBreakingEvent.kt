package dev.delicate.event.events

import net.minecraft.core.BlockPos

/** 方块破坏进度。 */
class BlockBreakingEvent(
    val entityId: Int,
    val pos: BlockPos,
    val stage: Int,
)
