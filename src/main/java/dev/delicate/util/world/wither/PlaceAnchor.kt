package dev.delicate.util.world.wither

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction

class PlaceAnchor(
    val pos: BlockPos,
    /** Support block, or null when the placement floats. */
    val support: BlockPos?,
    val face: Direction?
) {
    /**
     * True exactly when there is no support block.
     */
    val isFloating: Boolean
        get() = support == null
}
