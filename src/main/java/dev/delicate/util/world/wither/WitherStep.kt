package dev.delicate.util.world.wither

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction

/** One cell of a summoning package: where the support block sits and which face to aim at. */
class WitherStep(val cell: BlockPos, val support: BlockPos?, val face: Direction?) {
  // A cell without a support block has nothing to be placed against.
  val air: Boolean get() = support == null
}
