package dev.delicate.util.combat

import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.util.Mth
import kotlin.math.abs

/**
 * Tells from the block grid alone whether a blast ray is clear (0) or blocked (1), or that only
 * ray marching can tell (2). Walks every block the segment passes through; answers are kept until
 * ExplosionCalculator's generation changes or a second passes.
 */
object OcclusionCache {
    private const val CLEAR = 0
    private const val BLOCKED = 1
    private const val UNKNOWN = 2
    private const val BREAKABLE_RESISTANCE = 600.0f
    private const val MAX_SIZE = 16384

    private data class Line(
        val sx: Double, val sy: Double, val sz: Double,
        val ex: Double, val ey: Double, val ez: Double,
        val throughBreakable: Boolean, val blockedPos: Long,
    )

    private val results = HashMap<Line, Int>()
    private var generation = -1L
    private val mutable = BlockPos.MutableBlockPos()

    fun reset() {
        results.clear()
        generation = -1L
    }

    fun tick(hasNextSecond: Boolean) {
        if (hasNextSecond || results.size > MAX_SIZE) results.clear()
    }

    fun query(
        sx: Double, sy: Double, sz: Double,
        ex: Double, ey: Double, ez: Double,
        throughBreakable: Boolean,
        blockedPos: Long,
        blockedPositions: LongOpenHashSet,
    ): Int {
        if (generation != ExplosionCalculator.getGeneration()) {
            results.clear()
            generation = ExplosionCalculator.getGeneration()
        }
        val line = Line(sx, sy, sz, ex, ey, ez, throughBreakable, blockedPos)
        results[line]?.let { return it }
        val result = walk(line, blockedPositions)
        results[line] = result
        return result
    }

    /**
     * A full block that is neither skipped nor breakable-through blocks the line whatever lies
     * before it; partial shapes and skipped blocks leave the answer to ray marching.
     */
    private fun walk(line: Line, blockedPositions: LongOpenHashSet): Int {
        val level = Minecraft.getInstance().level ?: return UNKNOWN
        val dx = line.ex - line.sx
        val dy = line.ey - line.sy
        val dz = line.ez - line.sz
        var x = Mth.floor(line.sx)
        var y = Mth.floor(line.sy)
        var z = Mth.floor(line.sz)
        val endX = Mth.floor(line.ex)
        val endY = Mth.floor(line.ey)
        val endZ = Mth.floor(line.ez)
        val stepX = if (dx > 0) 1 else -1
        val stepY = if (dy > 0) 1 else -1
        val stepZ = if (dz > 0) 1 else -1
        val deltaX = if (dx == 0.0) Double.MAX_VALUE else abs(1.0 / dx)
        val deltaY = if (dy == 0.0) Double.MAX_VALUE else abs(1.0 / dy)
        val deltaZ = if (dz == 0.0) Double.MAX_VALUE else abs(1.0 / dz)
        var maxX = if (dx == 0.0) Double.MAX_VALUE else deltaX * if (dx > 0) x + 1 - line.sx else line.sx - x
        var maxY = if (dy == 0.0) Double.MAX_VALUE else deltaY * if (dy > 0) y + 1 - line.sy else line.sy - y
        var maxZ = if (dz == 0.0) Double.MAX_VALUE else deltaZ * if (dz > 0) z + 1 - line.sz else line.sz - z
        var uncertain = false
        val steps = abs(endX - x) + abs(endY - y) + abs(endZ - z)
        for (i in 0..steps) {
            mutable.set(x, y, z)
            val state = level.getBlockState(mutable)
            if (!state.isAir && !state.getCollisionShape(level, mutable).isEmpty) {
                val posLong = mutable.asLong()
                val skipped = posLong == line.blockedPos || posLong in blockedPositions ||
                    (line.throughBreakable && state.block.explosionResistance < BREAKABLE_RESISTANCE)
                if (!skipped && state.isCollisionShapeFullBlock(level, mutable)) return BLOCKED
                uncertain = true
            }
            if (maxX < maxY && maxX < maxZ) {
                x += stepX; maxX += deltaX
            } else if (maxY < maxZ) {
                y += stepY; maxY += deltaY
            } else {
                z += stepZ; maxZ += deltaZ
            }
        }
        return if (uncertain) UNKNOWN else CLEAR
    }
}
