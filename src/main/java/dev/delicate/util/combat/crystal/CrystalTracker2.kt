/*
 * Tracks end crystals by entity id across ticks, keeping per-crystal state that moves between
 * STANDING, BREAK_SENT, STUCK and GONE. Entity-added events and the scan in tick() create or
 * refresh states through track(), and markBreakSent() marks a crystal as hit. Entity-removed
 * events mark states GONE and may report a latency sample to CombatLatencyTracker. tick() then
 * ages the states: pending breaks resolve after CombatLatencyTracker.predictionTicks, stuck
 * crystals recover after a timeout, and gone states are purged, so every tick-based timeout counts
 * tick() calls.
 */
package dev.delicate.util.combat.crystal

import dev.delicate.event.EventBus
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.event.events.EntityEvent
import dev.delicate.event.events.EntityIdsEvent
import dev.delicate.util.combat.CombatLatencyTracker
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.phys.Vec3

object CrystalTracker2 : EventListener {
    /** This object, for callers that reach it through an instance. */
    val instance: CrystalTracker2 get() = this



    /**
     * Keyed by entity id; an entry outlives its entity until tick() purges it GONE_TIMEOUT ticks
     * after lastSeen.
     */
    private val crystalStates = Int2ObjectOpenHashMap<CrystalState>()

    /**
     * Rebuilt from scratch on each tick(); getCrystals() hands out this same list, so its contents
     * change under callers.
     */
    private val crystals = ArrayList<EndCrystal>(32)
    /**
     * Counts only tick() calls that found a level and a player; lastSeen and breakSentTick are
     * measured in this counter.
     */
    private var tick = 0L

    private val minecraft: Minecraft
        get() = Minecraft.getInstance()

    private const val REACH = 14.0
    private const val STUCK_TIMEOUT = 40L
    private const val GONE_TIMEOUT = 40L
    /**
     * With the default 3, a crystal still alive after its third marked break goes STUCK instead of
     * back to STANDING.
     */
    var stuckThreshold: Int = 3

    fun getCrystals(): List<EndCrystal> {
        return crystals
    }

    fun registerListeners() {

        EventBus.register<EntityEvent>(
            this
        ) { handleEntityAdded(it) }
        EventBus.register<EntityIdsEvent>(
            this
        ) { handleEntitiesRemoved(it) }
    }

    fun tick() {
        val level = minecraft.level ?: return
        val player = minecraft.player ?: return

        tick++
        crystals.clear()

        val nearby = level.getEntitiesOfClass(
            EndCrystal::class.java,
            player.boundingBox.inflate(REACH)
        ) { it.isAlive }
        for (entity in nearby) {
            val state = track(entity)
            if (state.phase != CrystalStatus.GONE) crystals.add(entity)
        }

        val predictionTicks = CombatLatencyTracker.predictionTicks

        // Entries are dropped through the fastutil iterator so the map can change while it is
        // being walked.
        val iterator = crystalStates.int2ObjectEntrySet().fastIterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val state = entry.value
            val crystal = state.crystal

            if (crystal == null || !crystal.isAlive() || crystal.isRemoved) {
                // Example: a state last seen at tick 100 is kept as GONE until tick 141, when it
                // is removed.
                if (tick - state.lastSeen > GONE_TIMEOUT) {
                    iterator.remove()
                    continue
                }

                state.phase = CrystalStatus.GONE
                continue
            }

            // A crystal still alive after the expected break delay counts as a missed hit
            if (state.phase == CrystalStatus.BREAK_SENT) {
                val elapsed = tick - state.breakSentTick
                if (elapsed >= predictionTicks) {
                    // hitCount returns to zero only through the STUCK timeout below, so until then
                    // it adds up every marked break of this state.
                    if (state.hitCount >= stuckThreshold) {
                        state.phase = CrystalStatus.STUCK
                        CombatLatencyTracker.applyPenalty(CombatLatencyTracker.PenaltyReason.STUCK_CRYSTAL)
                    } else {
                        state.phase = CrystalStatus.STANDING
                    }
                }
            } else if (state.phase == CrystalStatus.STUCK) {
                // Example: a state set STUCK after a break sent at tick 200 recovers on tick 241
                // with hitCount cleared.
                if (tick - state.breakSentTick > STUCK_TIMEOUT) {
                    state.hitCount = 0
                    state.phase = CrystalStatus.STANDING
                }
            }
        }
    }

    /**
     * Refreshes the crystal reference, position and lastSeen of a known id and revives a GONE
     * state to STANDING; an unknown id gets a new STANDING state.
     */
    private fun track(crystal: EndCrystal): CrystalState {
        val id = crystal.id
        val existing = crystalStates[id]

        if (existing != null) {
            existing.crystal = crystal
            existing.x = crystal.x
            existing.y = crystal.y
            existing.z = crystal.z
            existing.lastSeen = tick

            if (existing.phase == CrystalStatus.GONE) existing.phase = CrystalStatus.STANDING
            return existing
        }

        val state = CrystalState(id)
        state.crystal = crystal
        state.x = crystal.x
        state.y = crystal.y
        state.z = crystal.z

        // The block under the crystal, packed as a long; set only when the state is created.
        state.blockPos = BlockPos.containing(crystal.x, crystal.y - 1, crystal.z).asLong()
        // Wall-clock milliseconds, unlike lastSeen, which counts ticks.
        state.firstSeen = System.currentTimeMillis()
        state.lastSeen = tick
        crystalStates[id] = state
        return state
    }

    /**
     * Leaves the entry in the map for tick() to purge; a removal while a break is pending is
     * reported as a sample with that break's send time.
     */
    private fun remove(entityId: Int) {
        val state = crystalStates[entityId] ?: return
        if (state.phase == CrystalStatus.BREAK_SENT) CombatLatencyTracker.recordSample(state.breakSentTime)
        state.phase = CrystalStatus.GONE
        state.crystal = null
    }

    fun markBreakSent(crystal: EndCrystal) {
        // An unknown crystal is tracked first, so a break can be marked before any scan has seen
        // it.
        val state = crystalStates[crystal.id] ?: track(crystal)
        state.phase = CrystalStatus.BREAK_SENT
        state.breakSentTime = System.currentTimeMillis()
        state.breakSentTick = tick
        state.hitCount++
    }

    fun getState(entityId: Int): CrystalState? {
        return crystalStates[entityId]
    }

    fun getPhase(entityId: Int): CrystalStatus {
        return crystalStates[entityId]?.phase ?: CrystalStatus.STANDING
    }

    fun isStanding(entityId: Int) = getPhase(entityId) == CrystalStatus.STANDING

    /**
     * Wipes every tracked state and the crystal list, whatever the event is.
     */
    override fun onEvent(event: GameEventType) {
        crystalStates.clear()
        crystals.clear()
    }

    private fun handleEntityAdded(event: EntityEvent) {

        val crystal = event.entity as? EndCrystal ?: return
        track(crystal)
    }

    private fun handleEntitiesRemoved(event: EntityIdsEvent) {
        val ids = event.ids
        for (i in ids.indices) {
            remove(ids.getInt(i))
        }
    }
    class CrystalState(
        val entityId: Int
    ) {

        var crystal: EndCrystal? = null
        var x: Double = 0.0
        var y: Double = 0.0
        var z: Double = 0.0
        var blockPos: Long = 0
        var phase: CrystalStatus = CrystalStatus.STANDING
        var firstSeen: Long = 0
        var lastSeen: Long = 0
        var breakSentTime: Long = 0
        var breakSentTick: Long = 0
        var hitCount = 0

        fun getPosition(): Vec3 = Vec3(x, y, z)
    }
}
