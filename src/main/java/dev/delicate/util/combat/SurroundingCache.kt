/*
 * Computes and caches, per entity id, a classification of the blocks around the entity's block
 * position. getSurroundings recomputes an entity's SurroundState only when the caller passes a new
 * stamp, so reusing one stamp shares work across repeated queries. populate fills the four
 * cardinal side cells, the cells above them, four diagonal cells, and the cells below and two
 * above, classifying each with classifyCell.
 */
package dev.delicate.util.combat

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level

object SurroundingCache {
    private val DIRECTIONS = arrayOf<Direction>(
        Direction.NORTH,
        Direction.SOUTH,
        Direction.EAST,
        Direction.WEST
    )
    private val X_OFFSETS = intArrayOf(1, 1, -1, -1)
    private val Z_OFFSETS = intArrayOf(1, -1, 1, -1)
    private val cache = Int2ObjectOpenHashMap<CacheEntry>()
    private val scratchPos = BlockPos.MutableBlockPos()
    private const val MAX_CACHE_SIZE = 64

    fun getDirections(): Array<Direction> = DIRECTIONS

    fun getSurroundings(entity: LivingEntity, stamp: Int): SurroundState {
        val entry = cache.get(entity.id)
            ?: CacheEntry(SurroundState(), Int.MIN_VALUE).also { cache.put(entity.id, it) }
        if (entry.key != stamp) {
            populate(entity.level(), entity.blockPosition(), entry.surroundings)
            entry.key = stamp
        }
        // Past MAX_CACHE_SIZE entries the whole map is dropped; the returned state stays usable
        // but is no longer cached.
        if (cache.size > MAX_CACHE_SIZE) {
            cache.clear()
        }
        return entry.surroundings
    }

    fun populate(level: Level, pos: BlockPos, state: SurroundState) {
        state.origin = pos
        state.active = SafeSpots.isSolid(level, pos)
        val direction = DIRECTIONS.iterator()
        var index = 0
        var neighbor: BlockPos
        while (direction.hasNext()) {
            neighbor = pos.relative(direction.next())
            state.ringFaces[index] = classifyCell(level, neighbor)
            state.upperFaces[index] = classifyCell(level, neighbor.above())
            // Diagonal offsets pair with DIRECTIONS by index and sit at the entity's own height;
            // scratchPos is reused to avoid allocating.
            val diagonal = scratchPos.set(pos.x + X_OFFSETS[index], pos.y, pos.z + Z_OFFSETS[index])
            state.lowerFaces[index] = classifyCell(level, diagonal)
            // A face is touched when the side cell and the cell above it are open and the block
            // under the side cell is solid.
            state.touched[index] = state.ringFaces[index] == HoleType.OPEN &&
                state.upperFaces[index] == HoleType.OPEN &&
                SafeSpots.isSolid(level, neighbor.below())
            ++index
        }
        state.primaryFace = classifyCell(level, pos.below())
        state.secondaryFace = classifyCell(level, pos.above(2))
    }

    /**
     * Checks run in order, so a solid block that is not blast-resistant reports WEAK even while
     * being mined.
     */
    private fun classifyCell(level: Level, pos: BlockPos): HoleType = when {
        !SafeSpots.isSolid(level, pos) -> HoleType.OPEN
        !SafeSpots.isBlastResistant(level.getBlockState(pos)) -> HoleType.WEAK
        CombatTracker.getProgress(pos) > 0.0f -> HoleType.MINING
        else -> HoleType.SOLID
    }

    private class CacheEntry(val surroundings: SurroundState, var key: Int)
}
