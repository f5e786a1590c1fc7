package dev.delicate.util.combat

import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.util.entity.EntityIdTracker
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

/**
 * Picks combat targets around the local player: living players in range that are not the local
 * player, a friend, or (unless asked for) a fake player, ordered by the filter's sort.
 */
object TargetFinder {
    enum class SortMode {
        DISTANCE,
        HEALTH,
    }

    data class TargetFilter(
        val range: Float,
        val players: Boolean = true,
        val fakePlayers: Boolean = false,
        val ignoreNaked: Boolean = false,
        // Entities younger than this many client ticks are left out (freshly joined players cannot be hurt yet).
        val minAgeTicks: Int = 0,
        val sort: SortMode = SortMode.DISTANCE,
    )

    private val ARMOR_SLOTS = arrayOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)

    private val minecraft: Minecraft get() = Minecraft.getInstance()

    /**
     * Adds every valid target to out, best first; out is not cleared.
     */
    fun collectTargets(filter: TargetFilter, out: MutableCollection<LivingEntity>) {
        out.addAll(sortedTargets(filter))
    }

    /**
     * The best target, except that current is kept while it stays valid and the best one does not
     * beat it by more than hysteresis (blocks for DISTANCE, health for HEALTH).
     */
    fun findTarget(filter: TargetFilter, current: LivingEntity? = null, hysteresis: Float = 0f): LivingEntity? {
        val targets = sortedTargets(filter)
        val best = targets.firstOrNull() ?: return null
        if (current == null || current === best || current !in targets) return best
        return if (score(best, filter) + hysteresis < score(current, filter)) best else current
    }

    /**
     * Like findTarget, but players on the enemy list come before everyone else.
     */
    fun findPreferredTarget(filter: TargetFilter, current: LivingEntity?, margin: Double): LivingEntity? {
        val targets = sortedTargets(filter)
        val enemies = targets.filter { it is Player && EnemyRegistry.containsEnemy(it.uuid) }
        val pool = enemies.ifEmpty { targets }
        val best = pool.firstOrNull() ?: return null
        if (current == null || current === best || current !in pool) return best
        return if (score(best, filter) + margin < score(current, filter)) best else current
    }

    private fun sortedTargets(filter: TargetFilter): List<LivingEntity> {
        val level = minecraft.level ?: return emptyList()
        val self = minecraft.player ?: return emptyList()
        val targets = ArrayList<LivingEntity>()
        for (entity in level.entitiesForRendering()) {
            if (entity !is LivingEntity || entity === self) continue
            if (isValid(self, entity, filter)) targets.add(entity)
        }
        targets.sortBy { score(it, filter) }
        return targets
    }

    private fun isValid(self: Player, entity: LivingEntity, filter: TargetFilter): Boolean {
        if (!entity.isAlive || entity.tickCount < filter.minAgeTicks) return false
        if (self.distanceTo(entity) > filter.range) return false
        if (entity !is Player || !filter.players) return false
        if (entity.isSpectator || FriendRegistry.containsFriend(entity.uuid)) return false
        if (!filter.fakePlayers && EntityIdTracker.isTracked(entity)) return false
        if (filter.ignoreNaked && ARMOR_SLOTS.all { entity.getItemBySlot(it).isEmpty }) return false
        return true
    }

    private fun score(entity: LivingEntity, filter: TargetFilter): Double = when (filter.sort) {
        SortMode.DISTANCE -> minecraft.player?.distanceTo(entity)?.toDouble() ?: 0.0
        SortMode.HEALTH -> (entity.health + entity.absorptionAmount).toDouble()
    }
}
