/*
 * Estimates the damage an explosion at a point would deal to a living entity. It combines the
 * fraction of sample points in the entity's box that have a clear line to the blast, a distance
 * falloff, difficulty scaling, shield blocking, armor, Resistance and protection enchantments.
 * Public entry points pick a radius and decide whether the reduction chain runs, then go through
 * getRawBlastDamage, which reads a cache keyed by a hash of the query and otherwise calls
 * computeDamagePair and getExposureInAabb. Ray tests consult OcclusionCache before stepping
 * level.clip through blocks. A generation counter, raised every 20th tick, on block or chunk
 * events and when the blocked set changes, empties the cache on its next lookup.
 */
package dev.delicate.util.combat

import dev.delicate.event.EventBus
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockStateChangeEvent
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.util.entity.EntityIdTracker
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.HolderSet
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.Registries
import net.minecraft.util.Mth
import net.minecraft.world.Difficulty
import net.minecraft.world.damagesource.CombatRules
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageType
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.enchantment.Enchantment
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

/**
 * All state lives in singleton fields; only enabled is volatile, and the cache, counters and sets
 * are plain fields read and written without locking.
 */
object ExplosionCalculator : EventListener {
    private const val SMALL_RADIUS = 6.0f
    private const val DEFAULT_RADIUS = 12.0f
    /**
     * Blocks with explosion resistance at or above this keep a ray blocked even when
     * throughBreakable is set.
     */
    private const val BREAKABLE_RESISTANCE = 600.0f
    /**
     * Upper bound on how many passable blocks one ray in hasClearLine may step through before the
     * line counts as blocked.
     */
    private const val RAY_ITERATIONS = 8
    /**
     * Distance in blocks that a ray is pushed past a block's exit point, so the next clip starts
     * outside that block.
     */
    private const val RAY_STEP = 0.05
    private const val EPSILON = 1e-6
    private const val ARMOR_SCALE = 5.0f
    /**
     * Radius used by getExposureBoxAfter, getExposureBoxDefault, getExposureFast and getDamageAt;
     * the other box queries use DEFAULT_RADIUS.
     */
    private const val HALF_RANGE = 10.0f
    /**
     * Added per Strength level in getAttackDamage, as amplifier plus one; WEAKNESS_PENALTY is
     * subtracted the same way.
     */
    private const val STRENGTH_BONUS = 3.0
    private const val WEAKNESS_PENALTY = 4.0
    private const val ARMOR_FLOOR = 5.0f
    private const val SAMPLE_RADIUS = 10.0f
    /**
     * Points assumed in applyMagicProtection for an unenchanted piece on another entity while
     * enabled is set; leggings get LEG_BONUS instead, and only when blast protection is checked.
     */
    private const val UNENCHANTED_BONUS = 4.0f
    private const val LEG_BONUS = 8.0f

    /**
     * Once the cache holds more entries than this, the next lookup clears it completely rather
     * than evicting single entries.
     */
    private const val MAX_CACHE_SIZE = 8192
    /**
     * Multiplies the blocked position's packed long before it is XORed into the query key, so
     * queries that differ only by blocked position tend to get different keys.
     */
    private const val HASH_SALT = -7046029254386353131L
    private const val TICKS_PER_SECOND = 20L

    private val mc: Minecraft get() = Minecraft.getInstance()

    /**
     * Maps a query hash to its entry; two different queries can share a hash, and matches() then
     * rejects the stored entry, which is overwritten in place.
     */
    private val cache = Long2ObjectOpenHashMap<ExposureEntry>()
    /**
     * Generation the cached entries belong to; -1 differs from the starting generation of 0, so
     * the first lookup clears the cache.
     */
    private var lastCacheGeneration = -1L
    private var tickCount = 0L

    // Podbijaj po zmianie stanu świata (bloki/chunki) lub 1x/s.
    // Cache ekspozycji czyści się przy zmianie generacji.
    private var generation = 0L
    fun getGeneration() = generation

    /**
     * Packed block positions that rays pass through as if they were air; replaced only by
     * setBlockedPositions and emptied by onEvent.
     */
    private val blockedPositions = LongOpenHashSet()
    /**
     * Boxes that block a ray in addition to world blocks; getDamageAt and runIgnoringBox push one
     * and remove the last element in finally, so nested calls unwind in order.
     */
    private val ignoredBoxes = ArrayList<AABB>(4)

    /**
     * Looked up once per level by cacheEnchantments; stays null before that lookup or when it
     * fails, and a null holder is simply not counted.
     */
    private var blastProtection: Holder<Enchantment>? = null
    private var protection: Holder<Enchantment>? = null
    private var initialized = false

    /**
     * When true, unenchanted armor on entities other than the local player is credited with
     * assumed protection points.
     */
    @kotlin.concurrent.Volatile
    private var enabled = false

    fun registerListeners() {
        OcclusionCache.reset()
        EventBus.register<BlockStateChangeEvent> { onBlockStateChange(it) }
        EventBus.register<ChunkLoadEvent> { onChunkLoad(it) }
    }

    fun bumpGeneration() {
        generation++
    }

    /**
     * Every 20th call bumps the generation, and OcclusionCache.tick is told whether this call
     * completed a second; with tickCount at 40, 40 % 20 == 0, so both happen.
     */
    fun tick() {
        tickCount++
        val hasNextSecond = tickCount % TICKS_PER_SECOND == 0L
        if (hasNextSecond) bumpGeneration()
        OcclusionCache.tick(hasNextSecond)
    }

    /**
     * Cache record keeping the exact query fields next to the computed damage and exposure, so a
     * hash collision can be told apart from a true hit.
     */
    private class ExposureEntry {
        var vecX = 0.0
        var vecY = 0.0
        var vecZ = 0.0
        var entityId = 0
        var minX = 0.0
        var minY = 0.0
        var minZ = 0.0
        var maxY = 0.0
        var throughBreakable = false
        var range = 0f
        var damage = 0f
        var exposure = 0f
        /**
         * Holds the blocked position's long, not the map key it is stored under.
         */
        var key = Long.MIN_VALUE

        /**
         * Compares exact doubles rather than the quantized values from computeKey, so queries that
         * share a hash but differ slightly in position miss; of the box, only minX, minY, minZ and
         * maxY are compared.
         */
        fun matches(
            vec: Vec3,
            entity: LivingEntity,
            aabb: AABB,
            throughBreakable: Boolean,
            range: Float,
            blockHash: Long,
        ): Boolean = key == blockHash &&
            vecX == vec.x && vecY == vec.y && vecZ == vec.z &&
            entityId == entity.id &&
            minX == aabb.minX && minY == aabb.minY && minZ == aabb.minZ && maxY == aabb.maxY &&
            this.throughBreakable == throughBreakable && this.range == range

        /**
         * Overwrites every field in place; the entry keeps its map slot, so a colliding query
         * replaces the older result.
         */
        fun update(
            vec: Vec3,
            entity: LivingEntity,
            aabb: AABB,
            throughBreakable: Boolean,
            range: Float,
            damage: Float,
            exposure: Float,
            blockHash: Long,
        ) {
            this.exposure = exposure
            this.key = blockHash
            vecX = vec.x
            vecY = vec.y
            vecZ = vec.z
            entityId = entity.id
            minX = aabb.minX
            minY = aabb.minY
            minZ = aabb.minZ
            maxY = aabb.maxY
            this.throughBreakable = throughBreakable
            this.range = range
            this.damage = damage
        }
    }

    /**
     * Polynomial hash with multiplier 31, wrapping on overflow: positions are masked to 21 bits,
     * box corners use 1/8 block masked to 16 bits, and range uses quarter steps. For example,
     * vec.x = 2.5 contributes 40 and range 12 contributes 48; the max corners are not hashed.
     */
    private fun computeKey(
        vec: Vec3,
        entity: LivingEntity,
        aabb: AABB,
        throughBreakable: Boolean,
        range: Float,
    ): Long {
        // Quantize to 1/16 block.
        var h = ((vec.x * 16.0).toLong() and 0x1F_FFFFL)
        h = h * 31L + ((vec.y * 16.0).toLong() and 0x1F_FFFFL)
        h = h * 31L + ((vec.z * 16.0).toLong() and 0x1F_FFFFL)
        h = h * 31L + entity.id
        h = h * 31L + ((aabb.minX * 8.0).toLong() and 0xFFFFL)
        h = h * 31L + ((aabb.minY * 8.0).toLong() and 0xFFFFL)
        h = h * 31L + ((aabb.minZ * 8.0).toLong() and 0xFFFFL)
        h = h * 31L + (range * 4.0f).toLong()
        // Pack throughBreakable into the lowest bit.
        return if (throughBreakable) h * 2L + 1L else h * 2L
    }

    /**
     * Returns fully reduced damage over the entity's own box at radius 12; the bare visibility
     * fraction comes only from getExposureInAabb.
     */
    fun getExposure(vec: Vec3, entity: LivingEntity, throughBreakable: Boolean = false): Float = getExposureInBox(vec, entity, entity.boundingBox, throughBreakable)

    /**
     * Same reduction chain at radius 10, with the block containing vec passed as blockedPos, so
     * rays pass through that block.
     */
    fun getExposureFast(vec: Vec3, entity: LivingEntity, throughBreakable: Boolean = false): Float = getExposureBoxDefault(vec, entity, entity.boundingBox, throughBreakable)

    fun getExposureInBox(vec: Vec3, entity: LivingEntity, aabb: AABB, throughBreakable: Boolean = false, blockedPos: BlockPos? = null): Float = getBlastDamage(vec, entity, aabb, throughBreakable, DEFAULT_RADIUS, blockedPos)

    /**
     * Skips armor, effects and enchantments, returning damage after difficulty scaling and shield
     * blocking only.
     */
    fun getExposureInBoxFast(vec: Vec3, entity: LivingEntity, aabb: AABB, throughBreakable: Boolean = false, blockedPos: BlockPos? = null): Float = getRawBlastDamage(vec, entity, aabb, throughBreakable, DEFAULT_RADIUS, blockedPos)

    fun getExposureAtPos(vec: Vec3, entity: LivingEntity, aabb: AABB, blockedPos: BlockPos): Float = getBlastDamage(vec, entity, aabb, false, DEFAULT_RADIUS, blockedPos)

    /**
     * Radius is twice power, so a power of 6 gives 12; the result is not reduced.
     */
    fun getExposureScaled(vec: Vec3, entity: LivingEntity, aabb: AABB, power: Float): Float = getRawBlastDamage(vec, entity, aabb, false, power * 2f, null)

    fun getExposureBoxAfter(vec: Vec3, entity: LivingEntity, throughBreakable: Boolean = false, aabb: AABB = entity.boundingBox): Float = getBlastDamage(vec, entity, aabb, throughBreakable, HALF_RANGE, BlockPos.containing(vec))

    fun getExposureBoxDefault(vec: Vec3, entity: LivingEntity, aabb: AABB, throughBreakable: Boolean = false): Float = getBlastDamage(vec, entity, aabb, throughBreakable, HALF_RANGE, BlockPos.containing(vec))

    private fun getBlastDamage(
        vec: Vec3,
        entity: LivingEntity,
        aabb: AABB,
        throughBreakable: Boolean,
        radius: Float,
        blockedPos: BlockPos? = null,
    ): Float {
        // Returning here also skips the reduction chain; getRawBlastDamage repeats the check for
        // its direct callers.
        if (isInvulnerable(entity)) return 0f
        return getReducedDamage(entity, getRawBlastDamage(vec, entity, aabb, throughBreakable, radius, blockedPos))
    }

    private fun getRawBlastDamage(
        vec: Vec3,
        entity: LivingEntity,
        aabb: AABB,
        throughBreakable: Boolean,
        radius: Float,
        blockedPos: BlockPos?,
    ): Float {
        if (isInvulnerable(entity)) return 0f
        // A temporary box from runIgnoringBox changes the result and is not part of the cache key,
        // so such queries go around the cache, as getDamageAt does.
        val damage = if (ignoredBoxes.isEmpty()) getCacheEntry(vec, entity, aabb, throughBreakable, radius, blockedPos).damage
            else computeDamagePair(vec, aabb, throughBreakable, radius, blockedPos).first
        // Blocking runs on every call, even on a cache hit, because it depends on the held item
        // and head rotation, neither of which is in the key.
        return applyBlocking(entity, vec, damage)
    }

    private fun applyBlocking(
        entity: LivingEntity,
        vec: Vec3,
        damage: Float,
    ): Float {
        if (damage <= 0f) return damage
        // Damage passes through unchanged when the held item has no BLOCKS_ATTACKS component, when
        // there is no level, or when the explosion's damage type is in the item's bypassedBy set.
        val attacks = entity.itemBlockingWith?.get(DataComponents.BLOCKS_ATTACKS) ?: return damage
        val source = mc.level?.damageSources()?.explosion(null, null) ?: return damage
        val bypassed = attacks.bypassedBy().map { isBypassedBy(source, it) }.orElse(false)
        if (bypassed) return damage

        // The angle is measured on the horizontal plane between the head direction at pitch 0 and
        // the direction to the blast: a blast straight ahead gives 0 and one directly behind gives
        // π.
        val viewVector = Entity.calculateViewVector(0.0f, entity.yHeadRot)
        val incoming = Vec3(vec.x - entity.x, 0.0, vec.z - entity.z).normalize()
        // Clamping keeps rounding error in the dot product from pushing acos outside its domain.
        val angle = kotlin.math.acos((incoming.x * viewVector.x + incoming.y * viewVector.y + incoming.z * viewVector.z).coerceIn(-1.0, 1.0))
        val blocked = attacks.resolveBlockedDamage(source, damage, angle)
        return damage - blocked
    }

    private fun getCacheEntry(
        vec: Vec3,
        entity: LivingEntity,
        aabb: AABB,
        throughBreakable: Boolean,
        radius: Float,
        blockedPos: BlockPos?,
    ): ExposureEntry {
        // Zmiana generacji świata lub przepełnienie: wyzeruj w całości.
        if (lastCacheGeneration != generation || cache.size > MAX_CACHE_SIZE) {
            lastCacheGeneration = generation
            cache.clear()
        }
        // Long.MIN_VALUE stands for no blocked position, both in the key and in the stored entry.
        val bh = blockedPos?.asLong() ?: Long.MIN_VALUE
        val key = computeKey(vec, entity, aabb, throughBreakable, radius) xor (bh * HASH_SALT)
        val existing = cache[key]
        if (existing != null && existing.matches(vec, entity, aabb, throughBreakable, radius, bh)) {
            return existing
        }
        // On a miss or a collision the damage is recomputed, and an existing colliding entry is
        // reused instead of storing a second one.
        val result = computeDamagePair(vec, aabb, throughBreakable, radius, blockedPos)
        val entry = existing ?: run {
            val fresh = ExposureEntry()
            cache[key] = fresh
            fresh
        }
        entry.update(vec, entity, aabb, throughBreakable, radius, result.first, result.second, bh)
        return entry
    }

    /**
     * Returns damage paired with the exposure fraction. Distance is taken to the bottom centre of
     * the box and divided by radius. For example, radius 12, distance 6 and exposure 0.5 give dx
     * 0.5 and impact 0.25, so raw is (0.0625 + 0.25) / 2 × 7 × 12 + 1 = 14.125 before difficulty
     * scaling.
     */
    private fun computeDamagePair(
        vec: Vec3,
        aabb: AABB,
        throughBreakable: Boolean,
        radius: Float,
        blockedPos: BlockPos?,
    ): Pair<Float, Float> {
        val level = mc.level ?: return 0f to 0f
        val dx = vec.distanceTo(Vec3(aabb.center.x, aabb.minY, aabb.center.z)) / radius.toDouble()
        // Outside the radius the result is zero damage and zero exposure, and getCacheEntry caches
        // that pair like any other.
        if (dx > 1.0) return 0f to 0f
        val exposure = getExposureInAabb(vec, aabb, throughBreakable, blockedPos).toDouble()
        val impact = (1.0 - dx) * exposure
        // Any point within the radius yields at least 1 raw damage, even with zero exposure.
        val raw = ((impact * impact + impact) / 2.0 * 7.0 * radius.toDouble() + 1.0).toFloat()
        return scaleForDifficulty(raw, level) to exposure.toFloat()
    }

    /**
     * initialized is set before the lookup, so a failed lookup is not retried until onEvent clears
     * the flag.
     */
    private fun cacheEnchantments(level: Level) {
        if (initialized) return
        initialized = true
        try {
            val registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
            blastProtection = registry.get(Enchantments.BLAST_PROTECTION).orElse(null)
            protection = registry.get(Enchantments.PROTECTION).orElse(null)
        } catch (_: Throwable) { }
    }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(v: Boolean) { enabled = v }

    /**
     * Sums protection points: 2 per Blast Protection level when checkBlast is set, and 1 per
     * Protection level. For example, Protection IV on all four pieces gives 16. With enabled set
     * on another entity, four unenchanted pieces give 4 + 4 + 8 + 4 = 20.
     */
    private fun applyMagicProtection(
        entity: LivingEntity,
        damage: Float,
        checkBlast: Boolean = true,
    ): Float {
        val level = mc.level ?: return damage
        cacheEnchantments(level)
        val blastHolder = if (checkBlast) blastProtection else null
        val protHolder = protection
        val flag = enabled && entity !== mc.player
        var resistance = 0f
        for (slot in ARMOR_SLOTS) {
            val stack = entity.getItemBySlot(slot)
            if (stack.isEmpty) continue
            if (flag && !stack.isEnchanted) {
                if (slot == EquipmentSlot.LEGS) {
                    if (checkBlast) resistance += LEG_BONUS
                } else resistance += UNENCHANTED_BONUS
            } else {
                if (blastHolder != null) resistance += EnchantmentHelper.getItemEnchantmentLevel(blastHolder, stack) * 2.0f
                if (protHolder != null) resistance += EnchantmentHelper.getItemEnchantmentLevel(protHolder, stack).toFloat()
            }
        }
        // Skips the absorb call when no points were counted.
        if (resistance <= 0f) return damage
        return CombatRules.getDamageAfterMagicAbsorb(damage, resistance)
    }

    fun getReducedDamage(entity: LivingEntity, damage: Float): Float {
        if (damage <= 0f) return 0f
        // Armor runs first, then Resistance, then enchantment protection, each on the previous
        // result; the final value is floored at 0.
        return maxOf(applyMagicProtection(entity, applyResistance(entity, applyArmor(entity, damage))), 0f)
    }

    /**
     * Clears the damage cache, the blocked set, the pushed boxes and the enchantment lookup for
     * any event delivered here; OcclusionCache, tickCount and enabled are left as they are.
     */
    override fun onEvent(event: GameEventType) {
        cache.clear()
        blockedPositions.clear()
        ignoredBoxes.clear()
        lastCacheGeneration = -1L
        generation++
        blastProtection = null
        protection = null
        initialized = false
    }

    /**
     * Effective armor is the larger of armor / 5 and armor − damage / (2 + toughness / 4), capped
     * at 20, with 4% removed per point. For example, armor 20, toughness 12 and damage 20 give
     * max(4, 16) = 16 points, so 20 × 0.36 = 7.2.
     */
    private fun applyArmor(entity: LivingEntity, damage: Float): Float {
        val armor = entity.armorValue.toFloat()
        val armorDamage = maxOf(armor / ARMOR_SCALE, armor - damage / (2.0f + entity.getAttributeValue(Attributes.ARMOR_TOUGHNESS).toFloat() / 4.0f))
        val clamped = armorDamage.coerceAtMost(20.0f)
        val reduction = 1.0f - clamped / 25.0f
        return damage * reduction
    }

    /**
     * Each level removes 20%; amplifier 4 yields 0 damage, and higher amplifiers yield negative
     * values, which getReducedDamage floors at 0.
     */
    private fun applyResistance(entity: LivingEntity, damage: Float): Float {
        if (!entity.hasEffect(MobEffects.RESISTANCE)) return damage
        val amplifier = entity.getEffect(MobEffects.RESISTANCE)?.amplifier ?: 0
        val reduction = (amplifier + 1) * 0.2f
        return damage * (1.0f - reduction)
    }

    /**
     * Easy halves the value and adds 1 but never returns more than the input, so 10 becomes 6 and
     * 1 stays 1. Peaceful gives 0 only when EntityIdTracker.hasNoTracked() returns true.
     */
    private fun scaleForDifficulty(damage: Float, level: Level): Float = when (level.difficulty) {
        Difficulty.PEACEFUL -> if (EntityIdTracker.hasNoTracked()) 0f else damage
        Difficulty.EASY -> minOf(damage / 2.0f + 1.0f, damage)
        Difficulty.HARD -> damage * 1.5f
        else -> damage
    }

    /**
     * Counts grid points in the box that have a clear line to vec. Each axis steps by 1 / (2 ×
     * size + 1); a 0.6 × 1.8 × 0.6 box gives stepX ≈ 0.4545 (3 values) and stepY ≈ 0.217 (5
     * values), so 45 rays.
     */
    fun getExposureInAabb(vec: Vec3, aabb: AABB, throughBreakable: Boolean = false, blockedPos: BlockPos? = null): Float {
        val w = aabb.maxX - aabb.minX
        val h = aabb.maxY - aabb.minY
        val d = aabb.maxZ - aabb.minZ
        val stepX = 1.0 / (w * 2.0 + 1.0)
        val stepY = 1.0 / (h * 2.0 + 1.0)
        val stepZ = 1.0 / (d * 2.0 + 1.0)
        // A negative step would keep the loops from ever reaching 1, so inverted boxes with a size
        // below −0.5 return 0.
        if (stepX < 0.0 || stepY < 0.0 || stepZ < 0.0) return 0f
        // Centres the X and Z samples inside the box; for the 0.6 box, (1 − 2 × 0.4545) / 2 ≈
        // 0.045. Y gets no offset.
        val offsetX = (1.0 - Math.floor(1.0 / stepX) * stepX) / 2.0
        val offsetZ = (1.0 - Math.floor(1.0 / stepZ) * stepZ) / 2.0
        var clear = 0
        var total = 0
        var fx = 0.0
        while (fx <= 1.0) {
            var fy = 0.0
            while (fy <= 1.0) {
                var fz = 0.0
                while (fz <= 1.0) {
                    val sample = Vec3(
                        Mth.lerp(fx, aabb.minX, aabb.maxX) + offsetX,
                        Mth.lerp(fy, aabb.minY, aabb.maxY),
                        Mth.lerp(fz, aabb.minZ, aabb.maxZ) + offsetZ,
                    )
                    if (hasClearLine(sample, vec, throughBreakable, blockedPos)) clear++
                    total++
                    fz += stepZ
                }
                fy += stepY
            }
            fx += stepX
        }
        return if (total == 0) 0f else clear.toFloat() / total
    }

    /**
     * Pushed boxes are checked first, then OcclusionCache, where 0 means clear, 1 means blocked
     * and any other value means unknown, and finally a block walk.
     */
    private fun hasClearLine(start: Vec3, end: Vec3, throughBreakable: Boolean, blockedPos: BlockPos?): Boolean {
        val level = mc.level ?: return false
        // Without a level or player, no ClipContext can be built, so the line counts as blocked.
        val player = mc.player ?: return false
        for (box in ignoredBoxes) {
            val hit = box.clip(start, end)
            // A hit within 0.001 blocks of the blast point does not count, so a box touching the
            // blast point itself does not hide it.
            if (hit.isPresent && hit.get().distanceToSqr(end) > EPSILON) return false
        }
        val bh = blockedPos?.asLong() ?: Long.MIN_VALUE
        val cached = OcclusionCache.query(start.x, start.y, start.z, end.x, end.y, end.z, throughBreakable, bh, blockedPositions)
        when (cached) {
            0 -> return true
            1 -> return false
        }
        var current = start
        // Each pass clips from current to end; when the hit block is passable, current moves just
        // past that block and the clip repeats.
        repeat(RAY_ITERATIONS) {
            val hit = level.clip(ClipContext(current, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            if (hit.type == HitResult.Type.MISS) return true
            // blockedPos and blockedPositions act as air; any other block stops the ray unless
            // throughBreakable is set and its resistance is below 600.
            if (hit.blockPos != blockedPos && hit.blockPos.asLong() !in blockedPositions) {
                if (!throughBreakable) return false
                val state = level.getBlockState(hit.blockPos)
                if (state.block.explosionResistance >= BREAKABLE_RESISTANCE) return false
            }
            val delta = end.subtract(current)
            val distance = delta.length()
            if (distance < EPSILON) return true
            // Clipping the block's box from end back toward current finds where the ray leaves the
            // block; if no face is found, the line counts as clear.
            val exit = AABB(hit.blockPos).clip(end, current).orElse(null) ?: return true
            current = exit.add(delta.scale(RAY_STEP / distance))
        }
        return false
    }

    /**
     * Armor and Resistance only, with no enchantment step and no floor at 0.
     */
    fun getDamageAfterEffects(entity: LivingEntity, damage: Float): Float = applyResistance(entity, applyArmor(entity, damage))

    /**
     * Only flat ADD_VALUE main-hand modifiers are added. For example, base 1, Strength II and a +7
     * modifier give 1 + 6 + 7 = 14, and the result never drops below 0.
     */
    fun getAttackDamage(entity: LivingEntity, stack: ItemStack): Double {
        var total = entity.getAttributeBaseValue(Attributes.ATTACK_DAMAGE)
        entity.getEffect(MobEffects.STRENGTH)?.let { total += STRENGTH_BONUS * (it.amplifier + 1) }
        entity.getEffect(MobEffects.WEAKNESS)?.let { total -= WEAKNESS_PENALTY * (it.amplifier + 1) }
        if (!stack.isEmpty) {
            stack.forEachModifier(EquipmentSlot.MAINHAND) { attribute, modifier ->
                if (attribute.value() == Attributes.ATTACK_DAMAGE.value() &&
                    modifier.operation() == AttributeModifier.Operation.ADD_VALUE
                ) {
                    total += modifier.amount()
                }
            }
        }
        return total.coerceAtLeast(0.0)
    }

    /**
     * Computes fresh, bypassing the cache, at radius 10: the box at blockPos blocks rays while the
     * block at vec is passable, and blocking runs before the reduction chain.
     */
    fun getDamageAt(vec: Vec3, entity: LivingEntity, blockPos: BlockPos): Float {
        if (isInvulnerable(entity)) return 0f
        ignoredBoxes.add(AABB(blockPos))
        try {
            val impact = computeDamagePair(vec, entity.boundingBox, false, HALF_RANGE, BlockPos.containing(vec)).first
            return getReducedDamage(entity, applyBlocking(entity, vec, impact))
        } finally {
            ignoredBoxes.removeAt(ignoredBoxes.size - 1)
        }
    }

    /**
     * Every query inside block sees pos as a solid box and bypasses the damage cache; the box is
     * removed even if block throws.
     */
    fun <T> runIgnoringBox(pos: BlockPos, block: () -> T): T {
        ignoredBoxes.add(AABB(pos))
        try {
            return block()
        } finally {
            ignoredBoxes.removeAt(ignoredBoxes.size - 1)
        }
    }

    /**
     * Absorption counts toward health, and damage exactly equal to the total counts as lethal.
     */
    fun isLethal(entity: LivingEntity, damage: Float): Boolean = entity.health + entity.absorptionAmount <= damage

    fun isAtMost(a: Float, b: Float): Boolean = a <= b

    /**
     * Requires obsidian or bedrock at pos, air above it, and no entity of any kind within the
     * two-block-tall space over it.
     */
    fun isValidCrystalBase(level: Level, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        if (!isCrystalBase(state)) return false
        if (!level.isEmptyBlock(pos.above())) return false
        val above = pos.above()
        val box = AABB(above).expandTowards(0.0, 1.0, 0.0)
        return level.getEntities(null, box).isEmpty()
    }

    private fun isCrystalBase(state: BlockState): Boolean = state.`is`(Blocks.OBSIDIAN) || state.`is`(Blocks.BEDROCK)

    fun setBlockedPositions(positions: Collection<BlockPos>) {
        // Porównaj po zawartości; ten sam rozmiar i te same elementy oznaczają brak zmian.
        if (positions.size == blockedPositions.size) {
            var same = true
            for (p in positions) {
                if (p.asLong() !in blockedPositions) { same = false; break }
            }
            if (same) return
        }
        blockedPositions.clear()
        for (p in positions) blockedPositions.add(p.asLong())
        // The blocked set is not part of the cache key, so bumping the generation drops results
        // computed with the old set.
        bumpGeneration()
    }

    /**
     * Same chain as getReducedDamage, but Blast Protection is ignored and unenchanted leggings get
     * no assumed points.
     */
    fun getReducedDamageFast(entity: LivingEntity, damage: Float): Float {
        if (damage <= 0f) return 0f
        return maxOf(applyMagicProtection(entity, applyResistance(entity, applyArmor(entity, damage)), checkBlast = false), 0f)
    }

    private fun isInvulnerable(entity: LivingEntity): Boolean = entity.isInvulnerable || (entity is Player && entity.abilities.invulnerable)

    private val ARMOR_SLOTS: Array<EquipmentSlot> = arrayOf(
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET,
    )

    /**
     * The event contents are not read; any block change invalidates all cached results.
     */
    private fun onBlockStateChange(@Suppress("UNUSED_PARAMETER") event: BlockStateChangeEvent) {
        bumpGeneration()
    }

    private fun onChunkLoad(@Suppress("UNUSED_PARAMETER") event: ChunkLoadEvent) {
        bumpGeneration()
    }

    private fun isBypassedBy(source: DamageSource, holderSet: HolderSet<DamageType>): Boolean = holderSet.contains(source.typeHolder())
}
