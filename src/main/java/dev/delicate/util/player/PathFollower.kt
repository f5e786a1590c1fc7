package dev.delicate.util.player

import dev.delicate.util.BaritoneBridge
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.util.Mth
import kotlin.math.abs
import kotlin.math.sqrt

/** holds Baritone with our settings while planning, and cuts the straight run of its current path around the player into a polyline. */
class PathFollower {

    private val pathState = BaritoneBridge.HoldSettings()
    private var active = false
    private var savedLookahead: Int? = null
    /** last path seen, reused for a few ticks while no fresh one is available */
    private var lastPath: BaritoneBridge.PathResult? = null
    private var staleTicks = 0
    private var hasPlan = false

    val isPlanReady: Boolean get() = hasPlan

    /** reads the current path, finds the straight run around the player and returns it as a polyline. while planning is active and no fresh path is available, the last path is reused for up to 20 ticks */
    fun buildPlan(player: LocalPlayer): PolylinePath? {
        val path = BaritoneBridge.getPath()
        hasPlan = path != null
        val source = when {
            path != null -> { lastPath = path; staleTicks = 0; path }
            else -> {
                val last = lastPath ?: return null
                // Pre-increment: the last path is reused on ticks 1 to 20 after the last fresh
                // one, only while planning is active, then null until a fresh path arrives.
                if (active && (++staleTicks) <= MAX_PLAN_STALE_TICKS) last else return null
            }
        }

        val positions = source.positions
        val startIdx = findNearestIndex(player, positions)
        // -1 when no point lies within 6 blocks horizontally and inside the vertical band.
        if (startIdx < 0) return null

        val playerIdx = findCurrentIndex(player, positions, startIdx)
        // Forcing the hull needs a fresh path; a reused stale path never forces it.
        val forceHull = hasPlan && playerIdx >= 0 && canOvershoot(source, playerIdx)

        val goal = positions.last()
        val distToGoal = sqrt(
            Mth.square(goal.x + BLOCK_CENTER_OFFSET - player.x) +
            Mth.square(goal.z + BLOCK_CENTER_OFFSET - player.z)
        )

        // start one point back when the previous point already joins the run
        val from = if (startIdx > 0 && isAdjacentPath(positions[startIdx - 1], positions[startIdx])) startIdx - 1 else startIdx
        // The span is capped at 160 points past from, so from 10 allows at most index 170 and 161
        // points.
        val to = minOf(findStraightEnd(positions, startIdx), from + MAX_PATH_SPAN)
        // A run of a single point yields no polyline.
        if (to <= from) return null

        val size = to - from + 1
        val xs = DoubleArray(size)
        for (i in 0 until size) xs[i] = positions[from + i].x + BLOCK_CENTER_OFFSET

        val zs = DoubleArray(size)
        for (i in 0 until size) zs[i] = positions[from + i].z + BLOCK_CENTER_OFFSET

        // Only a fresh path can flag skip; the nearest point must lie more than 24 indices ahead
        // of the path's position.
        val skip = hasPlan && (startIdx - source.position) > MAX_STRAIGHT_RUN
        return PolylinePath(xs, zs, forceHull, distToGoal, hasPlan, skip)
    }

    /** holds Baritone with our settings and raises its planning lookahead; true once planning is active */
    fun startPlanning(sprint: Boolean): Boolean {
        // Sprint is updated on every call, even when planning is already active.
        pathState.sprintState = sprint
        if (active) return true
        if (!BaritoneBridge.hold(pathState)) return false
        active = true
        // Read before overwriting so reset can put it back; it stays null when the setting has no
        // Int value.
        savedLookahead = BaritoneBridge.getSetting(LOOKAHEAD_KEY) as Int?
        BaritoneBridge.setSetting(LOOKAHEAD_KEY, LOOKAHEAD_TICKS)
        return true
    }

    /** copies the movement flag, rotation and tick of the player into the hold settings */
    fun recordTick(player: LocalPlayer, moveEnabled: Boolean) {
        pathState.moveEnabled = moveEnabled
        pathState.yaw = RotationManager.getRenderYaw(player)
        pathState.pitch = RotationManager.getRenderPitch(player)
        pathState.tickCount = player.tickCount
    }

    /** releases the hold and restores the saved lookahead if the setting still has our value */
    fun reset() {
        lastPath = null
        staleTicks = 0
        if (!active) return
        active = false
        BaritoneBridge.hold(null)
        val saved = savedLookahead ?: return
        savedLookahead = null
        val old = BaritoneBridge.getSetting(LOOKAHEAD_KEY) as Int?
        if (old == LOOKAHEAD_TICKS) BaritoneBridge.setSetting(LOOKAHEAD_KEY, saved)
    }

    /** true when the player's index is at most one past the path position or exactly three past it; otherwise, unless overshootTraverse is disabled, when the three points before it form a level straight step */
    private fun canOvershoot(source: BaritoneBridge.PathResult, playerIdx: Int): Boolean {
        if (playerIdx >= source.length) return false
        // With position 10, indices up to 11 and exactly 13 qualify without the shape test.
        if (playerIdx <= source.position + 1 || playerIdx == source.position + 3) return true
        if (BaritoneBridge.getSetting<Boolean>("overshootTraverse") == false) return false
        val corner = if (playerIdx == source.position + 2) source.position else playerIdx - 2
        val positions = source.positions
        val start = positions[corner]
        val end = positions[corner + 1]
        val beyond = positions[corner + 2]
        val dx = end.x - start.x
        val dz = end.z - start.z
        // Level, one block along one axis, then the same step again, as in (0,0) to (1,0) to
        // (2,0).
        return start.y == end.y &&
            end.y == beyond.y &&
            abs(dx) + abs(dz) == 1 &&
            beyond.x - end.x == dx &&
            beyond.z - end.z == dz
    }

    private fun findNearestIndex(player: LocalPlayer, positions: List<BlockPos>): Int {
        var bestIdx = -1
        // 36 is MAX_STEP_DISTANCE squared; with <= a tie goes to the later index.
        var minDistSq = 6.0 * 6.0

        for (i in positions.indices) {
            val pos = positions[i]
            val yDiff = player.y - pos.y
            // Points more than 0.5 above the player's y or more than 2 below it are skipped.
            if (yDiff < -0.5 || yDiff > MAX_VERTICAL_DROP) continue

            val dx = pos.x + BLOCK_CENTER_OFFSET - player.x
            val dz = pos.z + BLOCK_CENTER_OFFSET - player.z
            val distSq = dx * dx + dz * dz

            if (distSq <= minDistSq) {
                minDistSq = distSq
                bestIdx = i
            }
        }
        return bestIdx
    }

    private fun findCurrentIndex(player: LocalPlayer, positions: List<BlockPos>, hintIdx: Int): Int {
        val x = Mth.floor(player.x)
        // A y of 63.9 floors to 64 after the offset, not 63.
        val y = Mth.floor(player.y + FOOT_OFFSET)
        val z = Mth.floor(player.z)
        // Only two indices on either side of the hint are checked.
        val min = maxOf(0, hintIdx - 2)
        val max = minOf(positions.lastIndex, hintIdx + 2)
        for (i in min..max) {
            val pos = positions[i]
            if (pos.x == x && pos.y == y && pos.z == z) {
                return i
            }
        }
        return -1
    }

    /** returns the last index of the run from startIdx that stays on the same y with each step passing isAdjacentPath */
    private fun findStraightEnd(positions: List<BlockPos>, startIdx: Int): Int {
        val y = positions[startIdx].y
        var endIdx = startIdx
        while (endIdx + 1 < positions.size &&
            positions[endIdx + 1].y == y &&
            isAdjacentPath(positions[endIdx], positions[endIdx + 1])) {
            endIdx++
        }
        return endIdx
    }

    /** same y, and either a one-block step (diagonals included) or an axis-aligned jump of up to MAX_OVERSHOOT blocks */
    private fun isAdjacentPath(a: BlockPos, b: BlockPos): Boolean {
        if (a.y != b.y) return false
        val dx = abs(b.x - a.x)
        val dz = abs(b.z - a.z)
        // (0,0) to (1,1) and (0,0) to (4,0) count; (0,0) to (2,1) and (0,0) to (5,0) do not.
        return (dx <= 1 && dz <= 1) || (minOf(dx, dz) == 0 && maxOf(dx, dz) <= MAX_OVERSHOOT)
    }

    private companion object {
        /** Baritone setting raised while planning is held */
        const val LOOKAHEAD_KEY = "planningTickLookahead"
        /** lookahead value set while planning; the previous value is restored on reset */
        const val LOOKAHEAD_TICKS = 1000
        /** ticks the last path is reused without a fresh one */
        const val MAX_PLAN_STALE_TICKS = 20

        /** horizontal radius in which the nearest path point is searched */
        const val MAX_STEP_DISTANCE = 6.0
        /** offset from a block corner to its center */
        const val BLOCK_CENTER_OFFSET = 0.5
        /** path points more than this far below the player's y are ignored */
        const val MAX_VERTICAL_DROP = 2.0
        /** added to the player's y before flooring to find the block they stand in */
        const val FOOT_OFFSET = 0.1251
        /** how far the nearest index may run ahead of the path's current position before the plan is flagged to skip */
        const val MAX_STRAIGHT_RUN = 24
        /** largest axis-aligned gap between consecutive points still counted as one straight run */
        const val MAX_OVERSHOOT = 4
        /** most points past the start that one polyline may span */
        const val MAX_PATH_SPAN = 160
    }
}
