/*
 * Keeps short-lived combat state on the client. It holds caller-keyed sets of block positions and
 * attack and use stamps, all counted in player ticks, plus block-breaking progress keyed by packed
 * position and timed in wall-clock milliseconds. Break entries come from the caller's own records,
 * from placements, and from break-stage events of other entities. They leave through air block
 * changes, out-of-range stages, removeCompleted, or aging out in collectProgressAtLeast. revision
 * grows on most structural changes so readers can tell the map changed, and onEvent wipes
 * everything.
 */
package dev.delicate.util.combat

import dev.delicate.event.EventBus
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockBreakEvent
import dev.delicate.event.events.BlockStateChangeEvent
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos

object CombatTracker : EventListener {
    val instance: CombatTracker get() = this

    /**
     * progress is a 0..1 fraction and time the last update in epoch ms; active is true for entries
     * recorded through the public methods and false once a break-stage event from another entity
     * has touched it; endTime is nonzero once markPlaced stamped an end, and markRestarted sets it
     * back to zero.
     */
    class BreakProgress(var progress: Float, var time: Long, var active: Boolean, var stage: Int, var endTime: Long)

    private const val BREAK_RANGE = 10f
    /**
     * Age limits in ms: RECENT_WINDOW_MS for active unfinished entries, END_MS for ended ones,
     * FADE_MS for observed ones; the factors below scale the progress that getProgressAt returns.
     */
    private const val RECENT_WINDOW_MS = 200L
    private const val FADE_MS = 3000L
    private const val END_MS = 1200L
    private const val GRACE_MS = 150L
    private const val ENDED_PROGRESS = 0.9f
    private const val FADING_FACTOR = 0.85f
    private const val INACTIVE_FACTOR = 0.6f

    /**
     * positions holds BlockPos.asLong values; tick is the player tick when the set was last
     * replaced.
     */
    private class PositionSet(val positions: LongOpenHashSet, var tick: Int)

    private val trackedPositions = HashMap<Any, PositionSet>()
    private val pendingPositions = HashMap<Any, PositionSet>()
    private val attackTicks = HashMap<Any, Int>()
    private val useTicks = HashMap<Any, Int>()
    private val singlePositions = HashMap<Any, PositionSet>()
    private val progressByPos = Long2ObjectOpenHashMap<BreakProgress>()

    var revision: Long = 0
        private set

    private val minecraft: Minecraft get() = Minecraft.getInstance()
    /**
     * With no player this is 0, so stamps taken before the player exists compare against 0.
     */
    private val playerTick: Int get() = minecraft.player?.tickCount ?: 0

    // Recent means recorded during the current or the previous tick
    private fun isRecent(tick: Int): Boolean {
        // With playerTick 100, stamps 100 and 99 are recent, 98 is not, and a stamp of 101 gives
        // -1 and is not recent either.
        val diff = playerTick - tick; return diff in 0..1
    }

    fun track(key: Any, positions: Collection<BlockPos>) = trackIn(trackedPositions, key, positions)

    private fun trackIn(map: HashMap<Any, PositionSet>, key: Any, positions: Collection<BlockPos>) {
        // The set is cleared and refilled rather than merged, and tick is restamped, so an empty
        // collection still makes the key recent while matching no position.
        val set = map.getOrPut(key) { PositionSet(LongOpenHashSet(), playerTick) }
        set.positions.clear(); positions.forEach { set.positions.add(it.asLong()) }; set.tick = playerTick
    }

    /**
     * Kept apart from track's map; only hasRecentPositions reads it, and only the stamp, not the
     * positions.
     */
    fun trackPosition(key: Any, pos: BlockPos) = trackIn(singlePositions, key, listOf(pos))

    fun forget(key: Any) {
        trackedPositions.remove(key); pendingPositions.remove(key); attackTicks.remove(key); useTicks.remove(key); singlePositions.remove(
            key,
        )
    }

    fun hasRecentPositions(): Boolean = singlePositions.values.any { isRecent(it.tick) }
    /** Whether a key other than [except] tracks [pos]. */
    fun isPositionTracked(pos: BlockPos, except: Any? = null): Boolean = containsRecentPosition(trackedPositions, pos.asLong(), except)

    /**
     * except is compared by reference, so an equal but distinct key object is not excluded.
     */
    private fun containsRecentPosition(map: HashMap<Any, PositionSet>, posLong: Long, except: Any?): Boolean =
        map.any { (key, set) -> key !== except && isRecent(set.tick) && posLong in set.positions }

    fun recordUse(key: Any) {
        useTicks[key] = playerTick
    }

    fun hasRecentUse(): Boolean = useTicks.values.any { isRecent(it) }

    fun recordAttack(key: Any) {
        attackTicks[key] = playerTick
    }

    fun hasRecentAttack(): Boolean = attackTicks.values.any { isRecent(it) }

    fun recordBreakProgress(pos: BlockPos, pct: Float, stage: Int = Int.MAX_VALUE) {
        val key = pos.asLong()
        // revision only grows when a new entry is created; updating an existing one leaves it
        // unchanged.
        val bp = progressByPos.getOrPut(key) { BreakProgress(0f, 0L, true, stage, 0L).also { revision++ } }
        bp.progress = pct
        bp.time = System.currentTimeMillis()
        bp.active = true
        // endTime is left as is, so an entry ended by markPlaced stays ended until markRestarted.
        bp.stage = stage
    }

    fun markPlaced(pos: BlockPos) {
        val key = pos.asLong()
        // Setting endTime to the current time marks the entry ended: getProgressAt then reports
        // ENDED_PROGRESS and collectRecentlyEnded lists it.
        val bp = progressByPos.getOrPut(key) { BreakProgress(1f, 0L, true, 0, 0L) }
        bp.progress = 1f
        bp.stage = 0
        bp.active = true
        bp.time = System.currentTimeMillis()
        bp.endTime = bp.time
        revision++
    }

    fun markRestarted(pos: BlockPos) {
        // Does nothing for a missing entry or one that has not ended.
        val bp = progressByPos[pos.asLong()] ?: return
        if (bp.endTime == 0L) return
        bp.endTime = 0L
        bp.time = System.currentTimeMillis()
        revision++
    }

    fun removeCompleted(pos: BlockPos) {
        val bp = progressByPos[pos.asLong()] ?: return
        // Only active, not-ended entries are removed; observed or ended ones stay.
        if (!bp.active || bp.endTime != 0L) return
        progressByPos.remove(pos.asLong())
        revision++
    }

    fun hasFreshBreak(): Boolean {
        val now = System.currentTimeMillis()
        return progressByPos.values.any { bp -> bp.active && bp.endTime == 0L && now - bp.time <= RECENT_WINDOW_MS }
    }

    fun getFadingProgress(pos: BlockPos): Float {
        val bp = progressByPos[pos.asLong()] ?: return 0f
        if (bp.active) return 0f
        if (System.currentTimeMillis() - bp.time > FADE_MS) return 0f
        return bp.progress
    }

    fun getProgress(pos: BlockPos): Float = getProgressAt(pos.asLong())

    /**
     * Ended entries age from time, not endTime. Examples: active with progress 0.5 updated 100 ms
     * ago gives 0.425, 250 ms ago 0; observed at stage 4 (0.5) gives 0.3 for three seconds.
     */
    fun getProgressAt(posLong: Long): Float {
        val bp = progressByPos[posLong] ?: return 0f
        val elapsed = System.currentTimeMillis() - bp.time
        return when {
            bp.active && bp.endTime != 0L -> if (elapsed <= END_MS) ENDED_PROGRESS else 0f
            bp.active -> if (elapsed <= RECENT_WINDOW_MS) bp.progress * FADING_FACTOR else 0f
            else -> if (elapsed <= FADE_MS) bp.progress * INACTIVE_FACTOR else 0f
        }
    }

    /**
     * Each collect method clears out first, then adds BlockPos values decoded from the packed
     * keys.
     */
    fun collectActive(out: MutableCollection<BlockPos>) {
        out.clear(); val now = System.currentTimeMillis()
        val iter = progressByPos.long2ObjectEntrySet().fastIterator()
        while (iter.hasNext()) {
            val entry = iter.next(); val bp = entry.value
            if (bp.active && bp.endTime == 0L && now - bp.time <= RECENT_WINDOW_MS) out.add(BlockPos.of(entry.longKey))
        }
    }

    fun collectRecentlyEnded(out: MutableCollection<BlockPos>) {
        out.clear(); val now = System.currentTimeMillis()
        // The window is latency plus 150 ms, capped at END_MS: latency 80 gives 230 ms, latency
        // 2000 gives 1200 ms. Age is measured from endTime here.
        val limit = minOf(END_MS, CombatLatencyTracker.estimatedLatency.toLong() + GRACE_MS)
        val iter = progressByPos.long2ObjectEntrySet().fastIterator()
        while (iter.hasNext()) {
            val entry = iter.next(); val bp = entry.value
            if (bp.active && bp.endTime != 0L && now - bp.endTime <= limit) out.add(BlockPos.of(entry.longKey))
        }
    }

    // Also drops entries that have outlived their window
    fun collectProgressAtLeast(min: Float, out: MutableCollection<BlockPos>) {
        out.clear(); val now = System.currentTimeMillis()
        val iter = progressByPos.long2ObjectEntrySet().fastIterator()
        while (iter.hasNext()) {
            val entry = iter.next(); val bp = entry.value
            // Ended entries get END_MS whether active or not, other active ones RECENT_WINDOW_MS,
            // observed ones FADE_MS; older entries are removed through the iterator.
            val maxAge = if (bp.endTime != 0L) END_MS else if (bp.active) RECENT_WINDOW_MS else FADE_MS
            if (now - bp.time > maxAge) {
                iter.remove(); revision++; continue
            }
            // The test uses the raw stored progress, not the scaled value from getProgressAt.
            if (bp.progress >= min) out.add(BlockPos.of(entry.longKey))
        }
    }

    private fun handleBlockBreakStage(e: BlockBreakEvent) {
        // Events from the local player are skipped, so only other entities' stages are stored
        // here.
        if (e.entityId == minecraft.player?.id) return
        val key = e.pos.asLong()
        val stage = e.stage
        // Stage 4 gives 0.5 and stage 9 gives 1.0; any other stage removes the entry. An entry
        // recorded locally becomes inactive, keeping its stage and endTime.
        if (stage in 0..9) {
            val bp = progressByPos.getOrPut(key) { BreakProgress(0f, 0L, false, Int.MAX_VALUE, 0L).also { revision++ } }
            bp.progress = (stage + 1) / 10f
            bp.time = System.currentTimeMillis()
            bp.active = false
        } else if (progressByPos.remove(key) != null) revision++
    }

    private fun handleBlockChange(e: BlockStateChangeEvent) {
        // Only a change to air clears progress; other state changes leave it.
        if (e.state.isAir && progressByPos.remove(e.pos.asLong()) != null) revision++
    }

    fun registerListeners() {
        // Until this runs, entries come only from the public record methods.
        EventBus.register<BlockBreakEvent>(priority = 0) { handleBlockBreakStage(it) }
        EventBus.register<BlockStateChangeEvent>(priority = 0) { handleBlockChange(it) }
    }

    /**
     * Every event type clears all state, including revision-tracked entries, without bumping
     * revision.
     */
    override fun onEvent(event: GameEventType) {
        trackedPositions.clear(); pendingPositions.clear(); attackTicks.clear(); useTicks.clear(); singlePositions.clear(); progressByPos.clear()
    }
}
