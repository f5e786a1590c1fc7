package dev.delicate.util.combat

import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.util.entity.EntityIdTracker
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.NeutralMob
import net.minecraft.world.entity.OwnableEntity
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.player.Player
import kotlin.math.abs

/**
 * Picks combat targets around the local player: living players in range that are not the local
 * player, a friend, or (unless asked for) a fake player, ordered by the filter's sort.
 */
object TargetFinder {
    /** This object, for callers that reach it through an instance. */
    val instance: TargetFinder get() = this

    enum class SortMode {
        DISTANCE,
        HEALTH,
        // Smallest turn from the current look first.
        ANGLE,
    }

    data class TargetFilter(
        val range: Float,
        val players: Boolean = true,
        val fakePlayers: Boolean = false,
        val ignoreNaked: Boolean = false,
        // Entities younger than this many client ticks are left out (freshly joined players cannot be hurt yet).
        val minAgeTicks: Int = 0,
        val sort: SortMode = SortMode.DISTANCE,
        // Hostile mobs, and other living entities (animals), besides players.
        val mobs: Boolean = false,
        val animals: Boolean = false,
        // Full width of the view cone, in degrees, that a target must stand in.
        val fov: Float = 360f,
        val ignoreInvisible: Boolean = false,
        // Mobs that only fight back; left out of mobs and animals.
        val neutral: Boolean = false,
        val ignoreNamed: Boolean = false,
        val ignoreTamed: Boolean = false,
        val ignoreCreative: Boolean = false,
        // Only entities the player can see.
        val visibleOnly: Boolean = false,
        // Entities out of sight only within this distance.
        val wallsRange: Float = Float.MAX_VALUE,
        // Leave out entities blocking with a shield.
        val ignoreBlocking: Boolean = false,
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

    /** Whether entity still passes filter (alive, in range, of a kind asked for, not a friend). */
    fun isValidTarget(entity: LivingEntity, filter: TargetFilter): Boolean {
        val self = minecraft.player ?: return false
        return entity !== self && isValid(self, entity, filter)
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
        if (filter.ignoreInvisible && entity.isInvisible) return false
        if (filter.fov < 360f && angleTo(self, entity) > filter.fov / 2f) return false
        if (filter.visibleOnly && !self.hasLineOfSight(entity)) return false
        if (filter.wallsRange < filter.range && self.distanceTo(entity) > filter.wallsRange && !self.hasLineOfSight(entity)) return false
        if (filter.ignoreBlocking && entity.isBlocking) return false
        if (filter.ignoreNamed && entity.hasCustomName()) return false
        if (filter.ignoreTamed && (entity as? OwnableEntity)?.owner != null) return false
        if (entity is NeutralMob) return filter.neutral
        if (entity !is Player) return if (entity is Enemy) filter.mobs else filter.animals && entity !is ArmorStand
        if (filter.ignoreCreative && entity.isCreative) return false
        if (!filter.players) return false
        if (entity.isSpectator || FriendRegistry.containsFriend(entity.uuid)) return false
        if (!filter.fakePlayers && EntityIdTracker.isTracked(entity)) return false
        if (filter.ignoreNaked && ARMOR_SLOTS.all { entity.getItemBySlot(it).isEmpty }) return false
        return true
    }

    private fun score(entity: LivingEntity, filter: TargetFilter): Double = when (filter.sort) {
        SortMode.DISTANCE -> minecraft.player?.distanceTo(entity)?.toDouble() ?: 0.0
        SortMode.HEALTH -> (entity.health + entity.absorptionAmount).toDouble()
        SortMode.ANGLE -> minecraft.player?.let { angleTo(it, entity).toDouble() } ?: 0.0
    }

    // Degrees between the player's look and the direction to entity's eyes.
    private fun angleTo(self: Player, entity: LivingEntity): Float {
        val (yaw, pitch) = RotationMath.getAngleTo(self.eyePosition, entity.eyePosition)
        return abs(RotationMath.wrapDegrees(yaw - self.yRot)) + abs(pitch - self.xRot)
    }
}
