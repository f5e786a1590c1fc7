package dev.delicate.module.modules.combat

import net.minecraft.core.BlockPos

/**
 * A block AutoCity's finder picked to break. [isEnabled] marks a block that only has to be
 * breakable (not blast resistant); [isCornerHotbar] marks one broken for a base under the
 * target's surround, whose progress is shared once it is nearly done.
 */
class BlockTarget(
    val pos: BlockPos,
    val isEnabled: Boolean,
    val isCornerHotbar: Boolean = false,
)
