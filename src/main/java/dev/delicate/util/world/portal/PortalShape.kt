/*
 * Lays out a vertical portal as a grid of frame and interior positions. Columns run along
 * widthDirection from origin, and rows rise upward. Every position is computed once in the
 * constructor. The lists keep bottom-to-top, row-major order, and the sets answer membership
 * checks.
 */
package dev.delicate.util.world.portal

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.phys.Vec3

class PortalShape(
    val origin: BlockPos,
    val widthDirection: Direction,
    val sideDirection: Direction,
    val width: Int,
    val height: Int,
    includeCorners: Boolean
) {
    val frameBlocks: ArrayList<BlockPos> = ArrayList()
    val interiorBlocks: ArrayList<BlockPos> = ArrayList()
    val bottomRowBlocks: ArrayList<BlockPos> = ArrayList()
    private val frameSet: HashSet<BlockPos> = HashSet()
    private val interiorSet: HashSet<BlockPos> = HashSet()
    val center: Vec3

    init {
        // The grid is width+2 by height+2. For example, width 2 and height 3 give 20 cells: 6
        // interior and 14 frame, or 10 frame when corners are left out.
        for (row in 0..height + 1) {
            for (column in 0..width + 1) {
                val isSide = column == 0 || column == width + 1
                val isHorizontal = row == 0 || row == height + 1
                val pos = getBlockAt(column, row)
                if (isSide && isHorizontal) {
                    if (includeCorners) {
                        frameBlocks.add(pos)
                    }
                } else if (isSide || isHorizontal) {
                    frameBlocks.add(pos)
                } else {
                    interiorBlocks.add(pos)
                    // Row 1 is the lowest interior row, just above the bottom frame.
                    if (row == 1) {
                        bottomRowBlocks.add(pos)
                    }
                }
            }
        }
        frameSet.addAll(frameBlocks)
        interiorSet.addAll(interiorBlocks)
        // Shifting by (width+1)/2 and (height+1)/2 from the centre of the origin block puts this
        // point midway between the outer frame columns and rows. With width 2 the shift is 1.5
        // blocks.
        center = Vec3.atCenterOf(origin)
            .add(widthDirection.unitVec3.scale((width + 1) / 2.0))
            .add(0.0, ((height + 1) / 2.0), 0.0)
    }

    /**
     * This is the y of the top frame row, measured at its lower face.
     */
    val topY: Double
        get() = (origin.y + height + 1).toDouble()

    fun getBlockAt(offset: Int, rise: Int): BlockPos {
        return origin.relative(widthDirection, offset).above(rise)
    }

    fun isFrame(pos: BlockPos): Boolean {
        return frameSet.contains(pos)
    }

    fun isInterior(pos: BlockPos): Boolean {
        return interiorSet.contains(pos)
    }

}
