/*
 * Bundles an entity id, a block position and an integer stage for one block-breaking update.
 */
package dev.delicate.event.events

import net.minecraft.core.BlockPos

class BlockBreakEvent(
    val entityId: Int,
    val pos: BlockPos,
    val stage: Int,
)
