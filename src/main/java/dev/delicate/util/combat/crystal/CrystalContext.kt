package dev.delicate.util.combat.crystal

import dev.delicate.util.combat.NetworkModel
import dev.delicate.util.combat.ThreatModel
import dev.delicate.util.entity.EntityTracker
import dev.delicate.util.entity.MotionPrediction
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB

/**
 * Assembled once per cycle: the inputs every candidate is scored against.
 */
class CrystalContext {
    lateinit var player: LocalPlayer
        private set
    lateinit var world: Level
        private set

    var tick = 0
        private set

    /** Pooled: the list grows to the high-water mark and its views are rebound each cycle. */
    private val pool = arrayListOf<TargetView>()
    var targetCount = 0
        private set
    /**
     * Check `targetCount` first. With no target added this cycle, `pool[0]` is either absent
     * (throws) or a view still bound from an earlier cycle.
     */
    val primary: TargetView get() = pool[0]
    fun target(i: Int): TargetView = pool[i]

    /** Nearby allies; cleared at the start of each cycle. */
    val friends = ArrayList<LivingEntity>(4)

    var selfHealth = 0f
        private set
    var holdsTotem = false
        private set
    var totems = 0
        private set

    var incomingThreat = 0f
        private set
    var breakHorizon = 0
        private set
    var placeHorizon = 0
        private set
    var netConfidence = 1f
        private set

    /** Own bounding box now, and as predicted at the break horizon. */
    var selfBoxNow: AABB = AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        private set
    var selfBoxPlace: AABB = selfBoxNow
        private set
    private val selfPrediction = MotionPrediction()
    var rotationBlocked = false
        private set

    fun begin(
        player: LocalPlayer,
        world: Level,
        config: CrystalConfig,
        rotationPriority: Int,
        rotationOwner: Any,
    ) {
        this.player = player
        this.world = world
        tick = player.tickCount
        // Views from the previous cycle stay in the pool and are only overwritten when `addTarget`
        // rebinds them.
        targetCount = 0
        friends.clear()

        val tuning = NetworkModel
        // Absorption counts toward effective health.
        selfHealth = player.health + player.absorptionAmount
        holdsTotem = ThreatModel.holdsTotem()
        totems = totemCount(player)
        incomingThreat = ThreatModel.worstHostileWithin(THREAT_RANGE)
        // A non-negative `extrapolation` overrides both horizons with the same tick count. A
        // negative value defers to the network model.
        breakHorizon = if (config.extrapolation >= 0) config.extrapolation else tuning.breakHorizonTicks()
        placeHorizon = if (config.extrapolation >= 0) config.extrapolation else tuning.placeHorizonTicks(config.instant)
        netConfidence = tuning.confidence

        selfBoxNow = player.boundingBox
        EntityTracker.watch(player)
        // Own motion is predicted over `breakHorizon`, not `placeHorizon`, even for
        // `selfBoxPlace`.
        EntityTracker.predictInto(player, breakHorizon, selfPrediction)
        selfBoxPlace = selfPrediction.box(player)

        // Free aim never blocks. Otherwise only a strictly higher priority from another owner
        // blocks, so an equal priority does not.
        rotationBlocked = !config.freeAim && RotationManager.highestOtherPriority(rotationOwner) > rotationPriority
    }

    fun addTarget(entity: LivingEntity, config: CrystalConfig): TargetView {
        // Views are reused across cycles, so a new one is allocated only when more targets are
        // added than in any earlier cycle.
        if (targetCount == pool.size) pool += TargetView()
        return pool[targetCount++].also { it.bind(entity, tick, config) }
    }

    /** Totems held in the main inventory slots and the offhand. */
    companion object {
        const val THREAT_RANGE = 12.0

        fun totemCount(player: LocalPlayer): Int {
            var count = 0
            // Indices 0 to 35 cover the hotbar and main storage, leaving out the armour slots.
            for (s in 0 until 36) {
                val stack = player.inventory.getItem(s)
                if (stack.`is`(Items.TOTEM_OF_UNDYING)) count += stack.count
            }
            if (player.offhandItem.`is`(Items.TOTEM_OF_UNDYING)) count += player.offhandItem.count
            return count
        }
    }
}

private const val PROTECTED_SIDES = 3
