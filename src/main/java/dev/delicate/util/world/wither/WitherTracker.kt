/*
 * Tracks placement attempts for one WitherLayout. Per position, it keeps a prediction key with the
 * cooldown value at recording, an attempt count and whether the placement was final. The checks
 * ask PredictionTracker whether a key was acknowledged, and they combine the stamps with
 * BlockPlacer's server-verified set and WitherPlacer's block tests. collectBossIds snapshots
 * withers already near the origin, so findNearbyWither reports only a new one still invulnerable.
 */
package dev.delicate.util.world.wither

import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.PredictionTracker
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.boss.wither.WitherBoss
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB

class WitherTracker(val pattern: WitherLayout, val allowAll: Boolean = false) {

    class Stamp(val key: Int, val stamp: Int)

    val stamps = HashMap<BlockPos, Stamp>()
    val counts = HashMap<BlockPos, Int>()
    val placed = HashSet<BlockPos>()

    var target: BlockPos? = null
    var cooldown = 0
    var phase = -1

    val bossIds = HashSet<Int>()


    fun collectBossIds(level: Level) {
        bossIds.clear()
        val wv = level.getEntitiesOfClass(WitherBoss::class.java, AABB(pattern.origin).inflate(scanRange))
        for (b in wv) bossIds.add(b.id)
    }

    fun findNearbyWither(level: Level): WitherBoss? {
        return level
            .getEntitiesOfClass(WitherBoss::class.java, AABB(pattern.origin).inflate(searchRange)) { b ->
                b.isAlive && b.invulnerableTicks > 0 && !bossIds.contains(b.id)
            }
            .firstOrNull()
    }

    /**
     * Age is the passed cooldown minus the stored stamp; e.g. stamp 10, cooldown 25, expiry 10
     * gives 15 > 10, so the result is true.
     */
    fun hasExpired(level: Level, cooldown: Int, witherExpiry: Int): Boolean {
        if (stamps.isEmpty()) return false
        return stamps.values.any { !PredictionTracker.isAcknowledged(level, it.key) && cooldown - it.stamp > witherExpiry }
    }

    fun hasBrokenStamp(level: Level, pos: BlockPos): Boolean {
        val stamp = stamps[pos] ?: return false
        return !PredictionTracker.isAcknowledged(level, stamp.key)
    }

    fun canPlaceAt(level: Level, pos: BlockPos): Boolean {
        if (hasBrokenStamp(level, pos)) return false
        if (BlockPlacer.isServerVerified(pos)) return false
        return WitherPlacer.isValidAt(pattern, pos, level.getBlockState(pos))
    }

    fun isPlaceable(level: Level, pos: BlockPos): Boolean {
        // Unless allowAll is set, only positions with a recorded stamp qualify.
        if (!allowAll && pos !in stamps) return false
        return WitherPlacer.isValidAt(pattern, pos, level.getBlockState(pos))
    }

    /**
     * True when pos is the only tail spot not already holding a skull or an unacknowledged stamp.
     */
    fun canSupportFrom(level: Level, pos: BlockPos): Boolean {
        return pattern.tailPositions.all { tp ->
            tp == pos || WitherPlacer.isSkull(level.getBlockState(tp)) || hasBrokenStamp(level, tp)
        }
    }

    fun isStepValid(level: Level, step: PlaceAnchor, includeTail: Boolean): Boolean {
        val pos = step.pos
        if (hasBrokenStamp(level, pos)) return false

        // With tail steps excluded, a tail step needs every body block placeable, and when it
        // would complete the tail, the other tail spots must be placeable too.
        if (!includeTail && pattern.containsTail(pos)) {
            if (!pattern.bodyPositions.all { canPlaceAt(level, it) }) return false
            if (canSupportFrom(level, pos) && !pattern.tailPositions.all { it == pos || canPlaceAt(level, it) }) return false
        }

        val support = step.support ?: return true

        // A support inside the layout must itself be placeable; one outside must be solid and not
        // server-verified.
        if (support in pattern.allPositions) return canPlaceAt(level, support)
        if (!BlockPlacer.isServerVerified(support) && WitherPlacer.isSolidBlock(level.getBlockState(support))) return true
        return false
    }

    fun recordStamp(pos: BlockPos, key: Int, cooldown: Int, isFinal: Boolean) {
        stamps[pos] = Stamp(key, cooldown)
        // Repeat recordings overwrite the stamp but keep adding to the count.
        counts[pos] = (counts[pos] ?: 0) + 1
        if (isFinal) placed.add(pos)
    }

    private companion object {
        const val searchRange = 2.0
        const val scanRange = 8.0
    }
}
