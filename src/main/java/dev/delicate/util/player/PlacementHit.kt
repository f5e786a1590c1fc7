package dev.delicate.util.player

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.phys.Vec3

class PlacementHit(
    val pos: BlockPos,
    val neighbor: BlockPos,
    val side: Direction,
    val hitVec: Vec3,
    val allowInside: Boolean = false,
    val previous: SwapMode? = null,
    val forced: Boolean = false,
)
