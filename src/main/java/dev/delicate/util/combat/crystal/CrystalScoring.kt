package dev.delicate.util.combat.crystal

import dev.delicate.friend.FriendManager
import dev.delicate.util.combat.DamageManager
import dev.delicate.util.combat.TargetManager
import dev.delicate.util.entity.EntityTracker
import dev.delicate.util.entity.MotionPrediction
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

/**
 * Scores crystal positions against targets, nearby friends and ourselves. Target, friend and
 * quiver lists are rebuilt by each collectTargets call.
 */
class CrystalScoring(private val cfg: CrystalSettings) {

    private val mc get() = Minecraft.getInstance()

    val targets = ArrayList<LivingEntity>()
    /** Friends inside target range, checked by [killsFriend] (`antiFriendKill`). */
    val friends = ArrayList<LivingEntity>()
    /** entity id -> tick it was last seen moving. */
    val movedAt = HashMap<Int, Int>()

    private val prediction = MotionPrediction()
    private val selfPrediction = MotionPrediction()

    /** The held item is in use. */
    var itemBlocked = false
    /** Mining is active, which changes the damage floors in [minimum]. */
    var mineActive = false
    /** Ids of targets with arrows falling onto them (`antiQuiver`). */
    private val quivered = IntOpenHashSet()

    fun reset() {
        movedAt.clear()
        itemBlocked = false
        mineActive = false
        quivered.clear()
    }

    /** Gather combat targets plus in-range friends from the already populated entity tracker. */
    fun collectTargets(player: LocalPlayer) {
        targets.clear()
        friends.clear()
        // Cleared on every collection, so quivering only reflects arrows seen in this pass.
        quivered.clear()

        // Force-suicide makes us the only target and leaves friends and quivered empty.
        if (cfg.forceSuicide.value) {
            targets.add(player)
            return
        }

        // Example: a 2 s timeout gives 2 * 20 = 40 ticks. It is 0 while our own grace window runs
        // or the option is off.
        val invulnerability = if (cfg.assumeInvincibility.value && !selfRecent(player))
            // The timeout is in seconds; TargetManager.Filter counts in ticks.
            (cfg.timeout.value.toFloat() * TICKS_PER_SECOND).toInt() else 0

        TargetManager.queryAll(
            TargetManager.Filter(range = cfg.targetRange.value.toFloat(), invulnerability = invulnerability),
            targets,
        )
        // Unarmoured players stay targets if they hold a crystal in either hand.
        if (cfg.ignoreNakeds.value) targets.removeIf { it is Player && naked(it) && !holdsCrystals(it) }
        if (cfg.bosses.value) addBosses(player)

        // Recent horizontal travel marks a target as moving.
        for (target in targets) {
            if (hypot(target.x - target.xo, target.z - target.zo) > MOVING_SPEED) movedAt[target.id] = player.tickCount
        }
        // Nothing is pruned until the map passes 64 entries. Below that size, stale ids stay in
        // the map.
        if (movedAt.size > HIT_MEMORY) movedAt.entries.removeIf { player.tickCount - it.value > MOVING_MEMORY }

        // Keep nearby friends separately so candidates can avoid damaging them.
        val world = mc.level ?: return
        for (p in world.players()) {
            if (p === player) continue
            if (FriendManager.isFriend(p.uuid) && p.distanceTo(player) <= cfg.targetRange.value.toFloat()) friends.add(p)
        }

        if (cfg.antiQuiver.value) for (target in targets) {
            if (target is Player && arrowDropping(world, target)) quivered.add(target.id)
        }
    }

    /** Adds in-range ender dragons, withers and wardens to [targets]. */
    private fun addBosses(player: LocalPlayer) {
        val range = cfg.targetRange.value.toFloat()
        val rangeSq = (range * range).toDouble()
        for (e in EntityTracker.living) {
            val boss = e is EnderDragon || e is WitherBoss || e is Warden
            // Compare squared distance instead of taking a square root while collecting targets.
            if (boss && e.isAlive && e.distanceToSqr(player) <= rangeSq) targets.add(e)
        }
    }

    /** No armour in any slot. */
    private fun naked(player: Player): Boolean = ARMOR_SLOTS.all { player.getItemBySlot(it).isEmpty }

    private fun holdsCrystals(player: Player): Boolean =
        player.mainHandItem.`is`(Items.END_CRYSTAL) || player.offhandItem.`is`(Items.END_CRYSTAL)

    /** Whether arrows are inside a narrow column above [target]'s eyes. */
    private fun arrowDropping(world: Level, target: Player): Boolean {
        val eye = target.eyePosition
        val arrows = world.getEntitiesOfClass(Arrow::class.java, AABB(
            eye.x - QUIVER_REACH, eye.y, eye.z - QUIVER_REACH,
            eye.x + QUIVER_REACH, eye.y + QUIVER_HEIGHT, eye.z + QUIVER_REACH)) { arrow ->
            hypot(arrow.x - eye.x, arrow.z - eye.z) < QUIVER_REACH
        }
        return arrows.isNotEmpty()
    }

    /** Whether [target] was found under falling arrows by [collectTargets]. */
    fun quivering(target: LivingEntity): Boolean = target.id in quivered

    /**
     * Grace covers the first timeout seconds of our tickCount. Example: timeout 3 gives the first
     * 60 ticks.
     */
    private fun selfRecent(player: LocalPlayer): Boolean =
        cfg.assumeInvincibility.value && cfg.self.value &&
            (player.tickCount / TICKS_PER_SECOND) < cfg.timeout.value.toFloat()

    /** Whether [entity] is no longer a usable target. */
    fun invalid(player: LocalPlayer, entity: LivingEntity): Boolean {
        // Under force-suicide only we are valid, and the other checks are skipped.
        if (cfg.forceSuicide.value) return entity !== player
        if (!entity.isAlive || entity.isDeadOrDying || entity.isSpectator || entity === player) return true
        if (entity is Player && entity.isCreative) return true
        // A target also drops out when it was missing from the last collectTargets pass.
        return entity.distanceTo(player) > cfg.targetRange.value.toFloat() || entity !in targets
    }

    /** The bounding box to damage [entity]'s body at — extrapolated where the option asks. */
    fun boxOf(entity: LivingEntity): AABB {
        // Our own box is never extrapolated here; selfBox does that with its own prediction
        // buffer.
        if (!cfg.extrapolation.value || entity === mc.player) return entity.boundingBox
        EntityTracker.predictInto(entity, cfg.extraTicks.value, prediction)
        return prediction.box(entity)
    }

    /** Crystal damage at [pos] to [target], assuming the best armour on others when `assumeBestArmor` is on. */
    fun damageTo(pos: Vec3, target: LivingEntity, box: AABB): Float {
        if (cfg.assumeBestArmor.value && target !== mc.player) {
            val raw = DamageManager.crystalRawAt(pos, target, box)
            // Armour reduction with full armour points, then a fixed enchantment factor.
            val points = (20f - raw / 5f).coerceIn(MAX_ARMOR_POINTS / 5f, MAX_ARMOR_POINTS)
            val absorbed = raw * (1f - points / 25f)
            return absorbed * 0.36f
        }
        return DamageManager.crystalDamageAt(pos, target, box)
    }

    /** health + absorption: gold hearts soak damage too. */
    fun healthOf(entity: LivingEntity): Float = entity.health + entity.absorptionAmount

    /** Whether [target] should be face-placed: low health, a portal, a raised shield or worn-out armour. */
    private fun facePlaceNow(target: LivingEntity): Boolean {
        if (!cfg.facePlace.value) return false
        if (healthOf(target) <= cfg.facePlaceHealth.value.toFloat()) return true
        // A target standing in a nether portal is always face-placed.
        if (target.level().getBlockState(target.blockPosition()).`is`(Blocks.NETHER_PORTAL)) return true
        // A raised shield is face-placed when shieldBreaker is on.
        if (cfg.shieldBreaker.value && target.itemBlockingWith != null) return true
        // A threshold of 0 or less skips the armour test entirely, including the empty-slot case.
        val threshold = cfg.facePlaceArmor.value.toInt()
        if (threshold <= 0) return false
        // A missing piece, or one worn down to the threshold percent, allows face-placing.
        for (slot in ARMOR_SLOTS) {
            val stack = target.getItemBySlot(slot)
            if (stack.isEmpty) return true
            // Integer form of remaining percent <= threshold. Example: 40 of 400 left with
            // threshold 10 gives 4000 <= 4000, which is true. Items with no durability are
            // skipped.
            if (stack.maxDamage > 0 &&
                (stack.maxDamage - stack.damageValue) * 100 <= threshold * stack.maxDamage) return true
        }
        return false
    }

    /** Lowest damage a crystal must deal to [target]; [breaking] selects the break floor. */
    fun minimum(target: LivingEntity, breaking: Boolean): Float {
        // A busy hand or a quivering target drops the floor to the item-block minimum.
        if (itemBlocked || quivering(target)) return ITEM_BLOCK_MINIMUM
        // Face-place is checked after the busy-hand rule, so the 0.1 floor wins when both apply.
        if (facePlaceNow(target)) return FACE_PLACE_MINIMUM
        val floor = if (!mineActive) {
            if (breaking) cfg.minBreakDamage.value.toFloat() else cfg.minPlaceDamage.value.toFloat()
        } else when {
            cfg.mineAlways.value -> FACE_PLACE_MINIMUM
            breaking -> MINE_BREAK_MINIMUM
            else -> minOf(cfg.minPlaceDamage.value.toFloat(), MINE_PLACE_MINIMUM)
        }
        // Never ask more than the target's remaining health.
        return minOf(floor, healthOf(target))
    }

    private fun holdsTotem(entity: LivingEntity): Boolean =
        entity.offhandItem.`is`(Items.TOTEM_OF_UNDYING) || entity.mainHandItem.`is`(Items.TOTEM_OF_UNDYING)

    /** Lethal damage against a target without a totem in hand. */
    private fun kills(target: LivingEntity, damage: Float): Boolean =
        damage >= healthOf(target) && !holdsTotem(target)

    /** Damage a crystal at [pos] deals to ourselves: zero during grace or force-suicide. */
    fun selfDamage(player: LocalPlayer, pos: Vec3, box: AABB): Float =
        if (cfg.forceSuicide.value || selfRecent(player)) 0f else damageTo(pos, player, box)

    /** Our own box, extrapolated like the targets' when enabled. */
    fun selfBox(player: LocalPlayer): AABB {
        if (!cfg.extrapolation.value) return player.boundingBox
        EntityTracker.predictInto(player, cfg.extraTicks.value, selfPrediction)
        return selfPrediction.box(player)
    }

    /**
     * Whether a crystal dealing [damage] to [target] and [self] to us fails the checks.
     * [placing] selects the place limits instead of the break ones; the damage-ratio floor
     * applies only when placing.
     */
    fun rejects(player: LocalPlayer, self: Float, damage: Float, target: LivingEntity, placing: Boolean): Boolean {
        if (cfg.forceSuicide.value) return false
        // This compares only damage to health plus absorption; a held totem turns it false.
        val kill = kills(target, damage)
        // Fatal self-damage is rejected unless the crystal kills and we hold a totem.
        if (cfg.antiSuicide.value && self >= healthOf(player) && !(kill && holdsTotem(player))) return true
        // A placed crystal carries a damageRatio bar; a lethal one always passes.
        if (!kill) {
            // self > 0 keeps the ratio from dividing by zero.
            if (placing && self > 0f && cfg.damageRatio.value.toFloat() > 0f &&
                damage / self < cfg.damageRatio.value.toFloat()) return true
        }
        // assumeInvincibility lifts the self-damage cap during the grace window.
        val maxSelf = when {
            // Float.MAX_VALUE makes any self-damage pass the cap.
            selfRecent(player) -> Float.MAX_VALUE
            placing -> cfg.maxSelfPlace.value.toFloat()
            else -> cfg.maxSelfHit.value.toFloat()
        }
        // Damage at or above the target's health skips both the floor and the self cap, even when
        // kill is false because of a totem.
        if (damage < healthOf(target) && (damage < minimum(target, breaking = !placing) || self > maxSelf)) return true
        return false
    }

    /** antiFriendKill: a position whose blast would kill any nearby friend. */
    fun killsFriend(pos: Vec3): Boolean {
        if (!cfg.antiFriendKill.value) return false
        // Friends are tested at their current box, never an extrapolated one.
        for (friend in friends) if (damageTo(pos, friend, friend.boundingBox) >= healthOf(friend)) return true
        return false
    }

    companion object {
        const val TICKS_PER_SECOND = 20f
        /** The minimum a face-placed target is held to. */
        private const val FACE_PLACE_MINIMUM = 0.6f
        /** Floor while the hand is busy or the target is quivering. */
        private const val ITEM_BLOCK_MINIMUM = 0.1f
        /** Place floor while mining is active. */
        private const val MINE_PLACE_MINIMUM = 5f
        /** Break floor while mining is active. */
        private const val MINE_BREAK_MINIMUM = 3f
        /** Per-tick horizontal travel treated as moving. */
        private const val MOVING_SPEED = 0.05
        /** Ticks an entry stays in [movedAt] after the target last moved, once pruning starts. */
        const val MOVING_MEMORY = 10
        // Best-armour reference values.
        private const val MAX_ARMOR_POINTS = 20f
        private const val BEST_ARMOR = 20f
        private const val BEST_TOUGHNESS = 12f
        private const val BEST_PROTECTION = 16f
        /** Size of [movedAt] above which stale entries are pruned. */
        const val HIT_MEMORY = 64
        /** Arrow search: horizontal reach for a quiver-pot drop. */
        private const val QUIVER_REACH = 0.5
        /** Arrow search: height above the eye searched for falling arrows. */
        private const val QUIVER_HEIGHT = 4.0
        private val ARMOR_SLOTS = arrayOf(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
        )
    }
}
