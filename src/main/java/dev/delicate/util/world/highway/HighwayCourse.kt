/*
 * Lays out a straight corridor from the player's block position and facing at the moment begin
 * runs. along and lateral project any point onto that axis and onto its clockwise side. Column d
 * is a slice across the corridor, d blocks down the axis from the origin. The cell helpers turn a
 * column into floor cells, cells to clear and railing lanes, all sharing the same origin, axis and
 * side. begin must run first: until then every measurement starts at (0, 0, 0) facing north.
 */
package dev.delicate.util.world.highway

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.util.Mth

class HighwayCourse(private val cfg: HighwaySettings) {
    var axis = Direction.NORTH
        private set

    var side = Direction.EAST
        private set

    var floorY = 0
        private set

    var originX = 0
        private set

    var originZ = 0
        private set

    fun begin(player: LocalPlayer) {
        // fromYRot snaps the yaw to the nearest horizontal direction, and side is always the one
        // 90 degrees clockwise from it.
        axis = Direction.fromYRot(player.yRot.toDouble())
        side = axis.clockWise
        originX = Mth.floor(player.x)
        originZ = Mth.floor(player.z)
        // The floor is the block layer under the player's feet, so clearing starts one layer above
        // it.
        floorY = Mth.floor(player.y) - 1
    }

    /**
     * A dot product with the unit step, e.g. with axis EAST (stepX 1, stepZ 0) and x three and a
     * half blocks past originX this gives 3.5 whatever z is.
     */
    fun along(x: Double, z: Double): Double = (x - originX) * axis.stepX + (z - originZ) * axis.stepZ

    fun lateral(x: Double, z: Double): Double = (x - originX) * side.stepX + (z - originZ) * side.stepZ

    fun playerColumn(player: LocalPlayer): Int = Mth.floor(along(player.x, player.z))

    // Lateral offsets of the corridor, centred on the axis; even widths lean towards the side direction.
    fun lateralMin() = -((cfg.width.value - 1) / 2)

    /**
     * Worked values: width 3 gives -1..1, width 4 gives -1..2 and width 1 gives 0..0.
     */
    fun lateralMax() = cfg.width.value / 2

    fun columnBase(d: Int): BlockPos = BlockPos(originX, floorY, originZ).relative(axis, d)

    fun floorCells(d: Int, out: MutableList<BlockPos>) {
        val base = columnBase(d)
        for (s in lateralMin()..lateralMax()) out.add(base.relative(side, s))
    }

    // Collected from the top layer down.
    fun clearCells(d: Int, out: MutableList<BlockPos>) {
        val base = columnBase(d)
        // h stops at 1, so the floor layer itself is never cleared; the top layer is floorY +
        // height.
        for (h in cfg.height.value downTo 1) {
            for (s in lateralMin()..lateralMax()) {
                out.add(base.relative(side, s).above(h))
            }
        }
    }

    fun insideColumn(d: Int, pos: BlockPos): Boolean {
        // The vertical range is floorY through floorY + height, which covers both the floor cells
        // and the cleared cells.
        if (pos.y < floorY || pos.y > floorY + cfg.height.value) return false
        val dx = pos.x - originX
        val dz = pos.z - originZ
        // The integer projection must equal d exactly, so only blocks in that one column pass.
        if (dx * axis.stepX + dz * axis.stepZ != d) return false
        val s = dx * side.stepX + dz * side.stepZ
        return s in lateralMin()..lateralMax()
    }

    // The lanes just outside the floor on either side.
    fun railingLanes(): IntArray = intArrayOf(lateralMin() - 1, lateralMax() + 1)
}
