package dev.delicate.util.world.highway

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.util.Mth

/**
 * The highway's forward/lateral coordinate frame, anchored at the player's block
 * position and facing whenever [reorient] is called.
 */
class HighwayFrame(private val settings: HighwayBuilder) {
    var facing: Direction = Direction.NORTH
        private set
    var strafeDirection: Direction = Direction.EAST
        private set
    var floorY: Int = 0
        private set
    var originX: Int = 0
        private set
    var originZ: Int = 0
        private set

    fun reorient(player: LocalPlayer) {
        // Snaps the player's yaw to the nearest horizontal direction.
        facing = Direction.fromYRot(player.yRot.toDouble())
        strafeDirection = facing.clockWise
        // The floor is the block under the one the player's feet are in.
        floorY = Mth.floor(player.y) - 1
        originX = Mth.floor(player.x)
        originZ = Mth.floor(player.z)
    }

    /** Fractional forward position — use for "have I reached this lane boundary yet" comparisons. */
    fun projectForward(x: Double, z: Double): Double =
        (x - originX) * facing.stepX + (z - originZ) * facing.stepZ

    /** Fractional lateral position — use for "is this entity roughly in my corridor" checks. */
    fun projectLateral(x: Double, z: Double): Double =
        (x - originX) * strafeDirection.stepX + (z - originZ) * strafeDirection.stepZ

    /**
     * Flooring maps positions just behind the origin to lane -1, not 0.
     */
    fun lanePosition(player: LocalPlayer): Int =
        Mth.floor(projectForward(player.x, player.z))

    /**
     * For width 5 the extents are -2..2. For an even width like 4 they are -1..2, so the extra
     * block lies on the strafe side.
     */
    val leftExtent: Int get() = -((settings.width.value - 1) / 2)
    val rightExtent: Int get() = settings.width.value / 2

    /**
     * One block beyond the corridor on each side.
     */
    fun lateralBounds(): IntArray =
        intArrayOf(leftExtent - 1, rightExtent + 1)

    /** Absolute position of forward lane [i], resolved against the current frame anchor. */
    fun positionAt(i: Int): BlockPos =
        BlockPos(originX, floorY, originZ).relative(facing, i)

    /** Positions across the full corridor width at forward lane [i] (the walkable floor row). */
    fun collectRow(i: Int, out: MutableList<BlockPos>) {
        val center = positionAt(i)
        for (d in leftExtent..rightExtent) {
            out.add(center.relative(strafeDirection, d))
        }
    }

    /**
     * Positions above the floor row at forward lane [i], across the full corridor
     * width, from [settings.height] blocks up down to one block above the floor.
     */
    fun collectPillars(i: Int, out: MutableList<BlockPos>) {
        val center = positionAt(i)
        for (h in settings.height.value downTo 1) {
            for (d in leftExtent..rightExtent) {
                out.add(center.relative(strafeDirection, d).above(h))
            }
        }
    }

    /** Whether [pos] is inside the current corridor's clearance volume at lane [i]. */
    fun isInside(i: Int, pos: BlockPos): Boolean {
        val dy = pos.y - floorY
        // The floor level (dy 0) through settings.height blocks above it are inside.
        if (dy < 0 || dy > settings.height.value) return false
        val dx = pos.x - originX
        val dz = pos.z - originZ
        val along = dx * facing.stepX + dz * facing.stepZ
        // Only the exact lane i matches; neighbouring lanes are outside.
        if (along != i) return false
        val lateral = dx * strafeDirection.stepX + dz * strafeDirection.stepZ
        return lateral in leftExtent..rightExtent
    }
}
