/*
 * Holds per-tick targeting state for crystal placing and breaking, plus the damage rules that
 * decide whether a given crystal is worth using. refreshTargets rebuilds the candidate list, the
 * friends in range, the moved-tick map and the arrow-threat set. It must run each tick before
 * isValidTarget, getDamageThreshold or shouldAttack read them. Callers get predicted boxes from
 * getHitbox and getPlayerHitbox, feed them to estimateDamage and getSelfDamage, and pass the
 * results to shouldAttack and canKillNearby. The paused and lowHealthMode flags are set from
 * outside and switch getDamageThreshold to its reduced values.
 */
package dev.delicate.util.combat.crystal

import dev.delicate.friend.FriendRegistry
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.entity.EntityOffset
import dev.delicate.util.entity.MotionPredictor
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EnderDragon
import net.minecraft.world.entity.boss.wither.WitherBoss
import net.minecraft.world.entity.monster.warden.Warden
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.arrow.Arrow
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Shared targeting state for crystal placing and breaking.
 *
 * Maintains the candidate list, nearby friend list, low-HP mode, anti-quiver state,
 * predicted hitboxes, movement tracking, and idle (paused) flag.
 */
class CrystalTargeting(private val settings: CrystalModule) {

    val candidates = ArrayList<LivingEntity>()
    val nearbyPlayers = ArrayList<LivingEntity>()
    /**
     * Maps an entity id to the local player's tickCount at the last tick that entity moved
     * horizontally more than MOVE_THRESHOLD; entries are pruned only once the map exceeds
     * MAX_TRACKED.
     */
    val movedTicks = HashMap<Int, Int>()

    /**
     * Offset buffers filled by MotionPredictor.predictInto; entityHitboxes serves every target and
     * is refilled on each getHitbox call.
     */
    val entityHitboxes = EntityOffset()
    val playerHitboxes = EntityOffset()

    var paused = false
    var lowHealthMode = false

    /**
     * Ids of candidate players with an arrow above their head, rebuilt by refreshTargets and read
     * by isArrowThreatened.
     */
    private val arrowThreatIds = IntOpenHashSet()

    private val mc: Minecraft
        get() = Minecraft.getInstance()

    /**
     * The candidate and friend lists are left as they are because refreshTargets clears them at
     * the start of every call.
     */
    fun reset() {
        movedTicks.clear()
        paused = false
        lowHealthMode = false
        arrowThreatIds.clear()
    }

    /**
     * Builds the candidate target list for the current tick.
     */
    fun refreshTargets(player: LocalPlayer) {
        candidates.clear()
        nearbyPlayers.clear()
        arrowThreatIds.clear()

        // With forceSuicide the local player is the only candidate, and no friend, movement or
        // arrow data is gathered.
        if (settings.forceSuicide.value) {
            candidates.add(player)
            return
        }

        // minAgeTicks is the invincibility timeout in ticks, e.g. 3 seconds gives 60. It is 0 when
        // invincibility is not assumed or the local player is still inside its own delay window.
        val filter = TargetFinder.TargetFilter(
            range = settings.targetRange.value.toFloat(),
            players = true,
            fakePlayers = true,
            minAgeTicks = if (settings.assumeInvincibility.value && !isWithinDelayWindow(player)) {
                (settings.invincibilityTimeout.value.toFloat() * TICKS_PER_SECOND).toInt()
            } else {
                0
            },
        )
        TargetFinder.collectTargets(filter, candidates)

        if (settings.ignoreNakeds.value) {
            // Drops players with all four armour slots empty unless they hold an end crystal in
            // either hand.
            candidates.removeIf { it is Player && it.isArmorEmpty() && !it.holdsEndCrystal() }
        }

        if (settings.bosses.value) {
            addBossTargets(player)
        }

        for (target in candidates) {
            // Horizontal distance moved since the previous tick; for example 0.03 and 0.04 give
            // exactly 0.05, which does not count as movement.
            if (hypot(target.x - target.xo, target.z - target.zo) > MOVE_THRESHOLD) {
                movedTicks[target.id] = player.tickCount
            }
        }
        // Pruning only runs above 64 entries and removes those not refreshed for more than 10
        // ticks, so a small map can keep stale entries.
        if (movedTicks.size > MAX_TRACKED) {
            movedTicks.entries.removeIf { player.tickCount - it.value > MOVED_EXPIRY_TICKS }
        }

        val level = mc.level ?: return
        // Only friends within target range are collected here, and the local player is skipped.
        for (entity in level.players()) {
            if (entity == player) continue
            if (FriendRegistry.containsFriend(entity.uuid) &&
                entity.distanceTo(player) <= settings.targetRange.value.toFloat()
            ) {
                nearbyPlayers.add(entity)
            }
        }

        if (settings.antiQuiver.value) {
            for (target in candidates) {
                if (target is Player && hasArrowNearby(level, target)) {
                    arrowThreatIds.add(target.id)
                }
            }
        }
    }

    private fun addBossTargets(player: LocalPlayer) {
        // Compares squared distances, so the range is squared once before the loop.
        val rangeSq = settings.targetRange.value.toFloat().let { it * it }.toDouble()
        for (entity in MotionPredictor.livingEntities) {
            if (entity !is EnderDragon && entity !is WitherBoss && entity !is Warden) continue
            if (!entity.isAlive) continue
            if (entity.distanceToSqr(player) > rangeSq) continue
            candidates.add(entity)
        }
    }

    private fun LivingEntity.isArmorEmpty(): Boolean = ARMOR_SLOTS.all { getItemBySlot(it).isEmpty }

    private fun Player.holdsEndCrystal(): Boolean = mainHandItem.`is`(Items.END_CRYSTAL) ||
        offhandItem.`is`(Items.END_CRYSTAL)

    private fun hasArrowNearby(level: Level, target: Player): Boolean {
        val eye = target.eyePosition
        // A 1 by 4 by 1 block column starting at eye height; the filter then keeps arrows within
        // 0.5 blocks horizontally of the eye's vertical axis.
        val box = AABB(eye.x - 0.5, eye.y, eye.z - 0.5, eye.x + 0.5, eye.y + 4.0, eye.z + 0.5)
        return level.getEntitiesOfClass(Arrow::class.java, box) { arrow ->
            hypot(arrow.x - eye.x, arrow.z - eye.z) < 0.5
        }.isNotEmpty()
    }

    fun isArrowThreatened(target: LivingEntity): Boolean = arrowThreatIds.contains(target.id)

    /**
     * TICKS_PER_SECOND is a float, so tickCount is divided in floating point; with a 3 second
     * timeout this holds while tickCount is below 60.
     */
    private fun isWithinDelayWindow(player: LocalPlayer): Boolean =
        settings.assumeInvincibility.value &&
            settings.self.value &&
            (player.tickCount / TICKS_PER_SECOND) < settings.invincibilityTimeout.value.toFloat()

    /**
     * Returns `true` if an already-selected target should be dropped this tick.
     */
    fun isValidTarget(
        player: LocalPlayer,
        target: LivingEntity,
    ): Boolean {
        // True means drop: in forceSuicide mode every target except the local player is dropped.
        if (settings.forceSuicide.value) return target != player
        if (!target.isAlive || target.isDeadOrDying || target.isSpectator) return true
        if (target == player) return true
        if (target is Player && target.isCreative) return true
        // A target that refreshTargets no longer collected is also dropped, so this must run after
        // refreshTargets on the same tick.
        return target.distanceTo(player) > settings.targetRange.value.toFloat() ||
            !candidates.contains(target)
    }

    /**
     * Offset-predicted hitbox for the given entity.
     */
    fun getHitbox(target: LivingEntity): AABB {
        // The local player is never extrapolated here; getPlayerHitbox handles it with its own
        // buffer.
        if (!settings.extrapolation.value || target == mc.player) return target.boundingBox
        MotionPredictor.predictInto(target, settings.extraTicks.value, entityHitboxes)
        return entityHitboxes.offsetBox(target)
    }

    /**
     * Estimates how much damage [target] would take from a single explosion at [pos].
     */
    fun estimateDamage(
        pos: Vec3,
        target: LivingEntity,
        predictedEntityBox: AABB,
    ): Float {
        if (settings.assumeBestArmor.value && target != mc.player) {
            val exposure = ExplosionCalculator.getExposureInBoxFast(pos, target, predictedEntityBox)
            // Approximated armour reduction, clamped between 4 and 20 points
            val reduction = min(20.0f, max(4.0f, 20.0f - exposure / 5.0f))
            // Worked example: exposure 40 gives reduction 12 and 40 × 0.52 × 0.36 ≈ 7.49, while
            // exposure 10 gives reduction 18 and about 1.01. The local player always takes the
            // exact path below.
            return exposure * (1.0f - reduction / 25.0f) * 0.36f
        }
        return ExplosionCalculator.getExposureInBox(pos, target, predictedEntityBox)
    }

    /**
     * Total effective health (current health + absorption).
     */
    fun getTotalHealth(target: LivingEntity): Float = target.health + target.absorptionAmount

    /**
     * Checks whether [target] is in a state where any damage is acceptable.
     */
    private fun isFinishable(target: LivingEntity): Boolean {
        if (!settings.facePlace.value) return false
        if (getTotalHealth(target) <= settings.facePlaceHealth.value.toFloat()) return true
        if (target.level().getBlockState(target.blockPosition()).`is`(Blocks.NETHER_PORTAL)) return true
        if (settings.shieldBreaker.value && target.itemBlockingWith != null) return true
        val minPercent = settings.facePlaceArmor.value
        if (minPercent <= 0) return false
        // An empty slot makes the target finishable. Otherwise a piece counts when its remaining
        // durability is at most minPercent percent, compared in integers: max 100, damage 80 and
        // minPercent 25 give 2000 ≤ 2500.
        return ARMOR_SLOTS.any { slot ->
            val armor = target.getItemBySlot(slot)
            if (armor.isEmpty) return@any true
            armor.maxDamage > 0 &&
                (armor.maxDamage - armor.damageValue) * 100 <= minPercent * armor.maxDamage
        }
    }

    /**
     * The minimum damage a crystal must deal for placement or break to be worthwhile.
     */
    fun getDamageThreshold(
        target: LivingEntity,
        breaking: Boolean,
    ): Float {
        if (paused || isArrowThreatened(target)) return IDLE_DAMAGE
        if (isFinishable(target)) return LOW_DAMAGE
        // Without lowHealthMode the configured minimum applies. In lowHealthMode, mineAlways gives
        // 0.6, breaking gives 3, and placing gives the configured minimum capped at 5.
        val base = when {
            !lowHealthMode -> if (breaking) {
                settings.minBreakDamage.value.toFloat()
            } else {
                settings.minPlaceDamage.value.toFloat()
            }

            settings.mineAlways.value -> LOW_DAMAGE
            breaking -> BURST_CAP
            else -> minOf(settings.minPlaceDamage.value.toFloat(), LOW_HEALTH_CAP)
        }
        // Never asks for more than the target's total health, e.g. a minimum of 6 against 4 health
        // plus absorption yields 4.
        return min(base, getTotalHealth(target))
    }

    private fun hasTotem(target: LivingEntity): Boolean = target.offhandItem.`is`(Items.TOTEM_OF_UNDYING) ||
        target.mainHandItem.`is`(Items.TOTEM_OF_UNDYING)

    private fun isLethal(
        target: LivingEntity,
        damage: Float,
    ): Boolean = damage >= getTotalHealth(target) && !hasTotem(target)

    /**
     * Self-damage for an explosion at [pos] with [predictedPlayerBox].
     */
    fun getSelfDamage(
        player: LocalPlayer,
        pos: Vec3,
        predictedPlayerBox: AABB,
    ): Float {
        // Self-damage is treated as zero while forcing suicide or inside the local player's delay
        // window.
        if (settings.forceSuicide.value || isWithinDelayWindow(player)) return 0.0f
        return estimateDamage(pos, player, predictedPlayerBox)
    }

    /**
     * Offset-predicted hitbox for the local player.
     */
    fun getPlayerHitbox(player: LocalPlayer): AABB {
        if (!settings.extrapolation.value) return player.boundingBox
        MotionPredictor.predictInto(player, settings.extraTicks.value, playerHitboxes)
        return playerHitboxes.offsetBox(player)
    }

    /**
     * Evaluates one crystal candidate. Returns `true` if it should be skipped:
     * self-lethal damage, a too low damage ratio, excessive self-damage, or
     * insufficient target damage. Returns `false` if it kills the target.
     */
    fun shouldAttack(
        player: LocalPlayer,
        selfDamage: Float,
        damage: Float,
        target: LivingEntity,
        placement: Boolean,
    ): Boolean {
        if (settings.forceSuicide.value) return false

        val lethal = isLethal(target, damage)
        // Skip when the explosion would kill the local player, unless it also kills the target and
        // the player holds a totem in either hand.
        if (settings.antiSuicide.value &&
            selfDamage >= getTotalHealth(player) &&
            !(lethal && hasTotem(player))
        ) {
            return true
        }
        // A lethal hit on the target is taken regardless of ratio, self-damage limits or
        // threshold.
        if (lethal) return false

        // The ratio check applies only to placements with positive self-damage; damage 6 against
        // self-damage 4 is a ratio of 1.5, which is skipped when damageRatio is 2.
        if (placement && selfDamage > 0.0f && settings.damageRatio.value.toFloat() > 0.0f &&
            (damage / selfDamage) < settings.damageRatio.value.toFloat()
        ) {
            return true
        }

        // Inside the delay window self-damage is not limited at all.
        val maxSelf = when {
            isWithinDelayWindow(player) -> Float.MAX_VALUE

            placement -> settings.maxSelfPlace.value.toFloat()

            else -> settings.maxSelfHit.value.toFloat()
        }

        // Skip only when the hit is below the target's total health and either misses the
        // threshold (the break threshold when not placing) or exceeds the self-damage limit.
        return damage < getTotalHealth(target) &&
            (
                damage < getDamageThreshold(target, !placement) ||
                    selfDamage > maxSelf
                )
    }

    /**
     * Returns `true` if placing a crystal at [pos] would kill a tracked friend.
     */
    fun canKillNearby(pos: Vec3): Boolean {
        if (!settings.antiFriendKill.value) return false
        for (friend in nearbyPlayers) {
            // Friends are checked against their current box without prediction; the first one
            // whose estimated damage reaches its total health blocks the position.
            if (estimateDamage(pos, friend, friend.boundingBox) >= getTotalHealth(friend)) {
                return true
            }
        }
        return false
    }

    companion object {
        const val TICKS_PER_SECOND = 20.0f
        private const val LOW_DAMAGE = 0.6f
        private const val IDLE_DAMAGE = 0.1f
        private const val LOW_HEALTH_CAP = 5.0f
        private const val BURST_CAP = 3.0f

        /**
         * Blocks per tick of horizontal movement above which a target counts as moving.
         */
        private const val MOVE_THRESHOLD = 0.05
        const val MOVED_EXPIRY_TICKS = 10
        const val MAX_TRACKED = 64

        private val ARMOR_SLOTS = arrayOf(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
        )
    }
}
