/*
 * Derives the seven block positions of a wither build from a base block, a build direction and a
 * crosswise side direction. It also gives boxes for hit checks and a step-to-height lookup. The
 * body is the base, the block one step along facing and that block's two crosswise neighbours, and
 * the tail is the row one step further. Side positions flank the base, and equality ignores the
 * sign of side.
 */
package dev.delicate.util.world.wither

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

class WitherLayout(val origin: BlockPos, val facing: Direction, val side: Direction) {

    val bodyPositions: List<BlockPos>
    val tailPositions: List<BlockPos>
    val sidePositions: List<BlockPos>
    val allPositions: List<BlockPos>

    init {
        val mid = origin.relative(facing)
        val top = mid.relative(facing)
        // relative(side, -1) steps opposite to side, so each crosswise row is centred on the
        // column; e.g. origin (0,0,0), facing UP, side EAST gives mid (0,1,0) and arms (-1,1,0)
        // and (1,1,0).
        bodyPositions = listOf(origin, mid, mid.relative(side, -1), mid.relative(side))
        tailPositions = listOf(top, top.relative(side, -1), top.relative(side))
        sidePositions = listOf(origin.relative(side, -1), origin.relative(side))
        allPositions = bodyPositions + tailPositions
    }

    fun containsTail(pos: BlockPos): Boolean =
        pos == tailPositions[0] || pos == tailPositions[1] || pos == tailPositions[2]

    /**
     * Uses only the origin's x and z, inset 0.05 per edge, from 0.55 to 4.05 above origin.y minus
     * witherYOffset, so the box stays upright whatever facing is.
     */
    fun getBox(witherYOffset: Double = 0.0): AABB {
        val x = origin.x
        val z = origin.z
        return AABB(
            x + 0.05, origin.y + 0.55 - witherYOffset, z + 0.05,
            x + 1 - 0.05, origin.y + 0.55 + 3.5 - witherYOffset, z + 1 - 0.05
        )
    }

    fun getBoxAt(pos: BlockPos): AABB {
        return if (containsTail(pos)) {
            val x = pos.x.toDouble()
            val z = pos.z.toDouble()
            // Tail spots get a half-block-wide, half-block-tall box centred on the block; every
            // other position gets the full block.
            AABB(x + 0.25, pos.y.toDouble(), z + 0.25, x + 0.75, pos.y + 0.5, z + 0.75)
        } else AABB(pos)
    }

    fun getCenter() = Vec3.atCenterOf(origin)

    val isFacingUp: Boolean get() = facing == Direction.UP

    /**
     * Side is compared by axis, so EAST and WEST layouts are equal; hashCode also uses the axis to
     * stay consistent with this.
     */
    override fun equals(other: Any?) =
        other is WitherLayout && other.origin == origin && other.facing == facing && other.side.axis == side.axis

    override fun hashCode() = (origin.hashCode() * 31 + facing.ordinal) * 31 + side.axis.ordinal

    override fun toString() = "${origin.x}, ${origin.y}, ${origin.z}"

    companion object {
        /**
         * Lists one side per axis, since equals treats opposite sides alike.
         */
        val upPairs = listOf(
            Direction.UP to Direction.EAST, Direction.UP to Direction.SOUTH
        )

        val horizontalPairs = listOf(
            Direction.NORTH to Direction.EAST, Direction.SOUTH to Direction.EAST,
            Direction.EAST to Direction.SOUTH, Direction.WEST to Direction.SOUTH
        )

        private val offsets = doubleArrayOf(0.0, 0.0, 0.05, 0.12, 0.21, 0.31, 0.42, 0.53, 0.64, 0.75, 0.87, 0.98, 1.09)
        private const val HEIGHT_STEP = 0.114

        fun getHeightAt(step: Int): Double {
            val maxIdx = offsets.size - 1
            // Steps up to the last index read the table, with negatives clamped to index 0; later
            // steps grow linearly, e.g. step 14 gives 1.09 + 2 * 0.114 = 1.318.
            val value = if (step <= maxIdx) offsets[step.coerceAtLeast(0)]
                        else offsets[maxIdx] + (step - maxIdx) * HEIGHT_STEP
            // Every table value below 1.0 becomes 1.0, so steps 0 through 11 all return 1.0.
            return maxOf(value, 1.0)
        }
    }
}
