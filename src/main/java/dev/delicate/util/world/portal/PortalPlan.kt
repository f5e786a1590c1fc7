package dev.delicate.util.world.portal

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.phys.Vec3

/**
 * A vertical-rectangle portal plan: the cell sets and facing vectors the
 * filler builds against.
 */
class PortalPlan(
    // bottom corner cell of the frame (i = 0, j = 0)
    val base: BlockPos,
    // horizontal direction along the frame
    val right: Direction,
    // horizontal direction across the frame's plane
    val front: Direction,
    // interior width - the frame is (inner+2) x (tall+2)
    val inner: Int,
    // interior height
    val tall: Int,
    // whether the four corner cells belong to the frame
    withCorners: Boolean
) {

    val frame = ArrayList<BlockPos>()
    val interior = ArrayList<BlockPos>()
    val floor = ArrayList<BlockPos>()

    // Hash views of [frame] and [interior] for membership checks.
    private val frameCells = HashSet<BlockPos>()
    private val interiorCells = HashSet<BlockPos>()

    /** The portal's centre - the interior's middle. */
    @Suppress("MemberVisibilityCanBePrivate")
    val centre: Vec3

    init {
        // Rows fill bottom to top, each left to right along right, so frame and interior keep that
        // order. For example, inner 2 and tall 3 give a 4x5 grid with 14 frame cells (10 without
        // corners), 6 interior cells and 2 floor cells.
        for (j in 0..tall + 1) {
            for (i in 0..inner + 1) {
                val framespot = i == 0 || i == inner + 1
                val ceilfloor = j == 0 || j == tall + 1
                val cell = at(i, j)
                when {
                    // Without corners these four cells are in neither list, so isFrame and
                    // isInterior are both false for them.
                    framespot && ceilfloor -> if (withCorners) frame.add(cell)
                    framespot || ceilfloor -> {
                        frame.add(cell)
                    }

                    else -> {
                        interior.add(cell)
                        // The floor is the interior's bottom row, the cells resting on the frame's
                        // bottom edge.
                        if (j == 1) floor.add(cell)
                    }
                }
            }
        }
        frameCells.addAll(frame)
        interiorCells.addAll(interior)
        // Starting from base's block centre, with inner 2 we move 1.5 along right and with tall 3
        // we rise 2. That lands midway between i=1 and i=2 at the centre of j=2.
        centre = Vec3.atCenterOf(base)
            .add(right.unitVec3.scale((inner + 1) / 2.0))
            .add(0.0, (tall + 1) / 2.0, 0.0)
    }

    /** Y of the underside of the frame's top row. */
    val topSupport get() = (base.y + tall + 1).toDouble()

    /** Cell at i in [right], j up from the base (0..inner+1 / 0..tall+1). */
    fun at(i: Int, j: Int): BlockPos = base.relative(right, i).above(j)

    fun isFrame(pos: BlockPos) = pos in frameCells

    fun isInterior(pos: BlockPos) = pos in interiorCells
}
