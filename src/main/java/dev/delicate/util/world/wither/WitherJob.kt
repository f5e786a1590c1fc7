package dev.delicate.util.world.wither

import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.ClickAcks
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.boss.wither.WitherBoss
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB

/**
 * The wither attempt currently in progress: the layout being raised, what it has sent, and the
 * withers that were already around it.
 *
 * @property sent cell to the click that placed it and the tick it went out
 * @property attempts how many times each cell was clicked
 * @property airCells cells that were clicked as air placements
 * @property finalCell the last head of the build
 * @property finalClick the click of that head
 * @property answeredAt the tick of the answer, or -1 before there is one
 * @property known ids of the withers near the base when [noteWithers] last ran
 */
class WitherJob(
    val layout: WitherLayout,
    val resumed: Boolean = false
) {
    /**
     * The tick lets lostAnswer tell how long a click has gone without an answer.
     */
    class Sent(val click: Int, val tick: Int)

    val sent = HashMap<BlockPos, Sent>()
    /**
     * Counts every record call for a cell, re-sends included; nothing here resets it.
     */
    val attempts = HashMap<BlockPos, Int>()
    val airCells = HashSet<BlockPos>()
    var finalCell: BlockPos? = null
    var finalClick = 0
    var answeredAt = -1

    val known = HashSet<Int>()

    fun noteWithers(level: Level) {
        // Cleared first so withers that have since left or died no longer count as already there.
        known.clear()
        // This radius is wider than SPAWN_SEARCH, so any wither that newWither could match is
        // already recorded here.
        val around = AABB(layout.base).inflate(KNOWN_RADIUS)
        for (wither in level.getEntitiesOfClass(WitherBoss::class.java, around)) known.add(wither.id)
    }

    /** The wither this job is about: alive, invulnerable, and not one that was already there. */
    fun newWither(level: Level): WitherBoss? {
        val around = AABB(layout.base).inflate(SPAWN_SEARCH)
        return level.getEntitiesOfClass(WitherBoss::class.java, around) {
            // A freshly summoned wither still has invulnerable ticks. If several match, the first
            // one the level returns wins.
            it.isAlive && it.invulnerableTicks > 0 && !known.contains(it.id)
        }.firstOrNull()
    }

    /** Whether a click taken a long while ago still has no answer. */
    fun lostAnswer(level: Level, tick: Int, limit: Int) =
        sent.values.any { !ClickAcks.answered(level, it.click) && tick - it.tick > limit }

    /**
     * A cell never sent is not in flight. Once answered, it stays out of flight even if no block
     * appeared.
     */
    fun inFlight(level: Level, pos: BlockPos): Boolean {
        val click = sent[pos] ?: return false
        return !ClickAcks.answered(level, click.click)
    }

    /**
     * A block that is present but whose click is unanswered or still pending in BlockPlacer does
     * not count yet.
     */
    fun confirmed(level: Level, pos: BlockPos) =
        !inFlight(level, pos) && !BlockPlacer.awaitingServer(pos) &&
            WitherPlanner.holds(layout, pos, level.getBlockState(pos))

    /**
     * A resumed job did not send the earlier blocks, so any matching block counts.
     */
    fun ours(level: Level, pos: BlockPos) =
        (resumed || sent.containsKey(pos)) && WitherPlanner.holds(layout, pos, level.getBlockState(pos))

    /** Whether [cell] is the last skull: every other head is already there or in flight. */
    fun finalSkull(level: Level, cell: BlockPos): Boolean = layout.heads
        .filterNot { it == cell }
        .all { WitherPlanner.isHead(level.getBlockState(it)) || inFlight(level, it) }

    /**
     * Whether [step] can be placed now.
     *
     * Unless probing, a head waits for the whole body to be held, and the final head also for the
     * other heads. A step placed against another wither cell needs that cell held; any other
     * support has to be solid and not awaiting the server.
     */
    fun ready(level: Level, step: WitherStep, probing: Boolean): Boolean {
        val cell = step.cell
        // A cell whose click is unanswered is never sent again.
        if (inFlight(level, cell)) return false
        if (!probing && layout.isHead(cell)) {
            if (!layout.body.all { confirmed(level, it) }) return false
            // The final head completes the build, so the other heads must be confirmed, not merely
            // in flight.
            if (finalSkull(level, cell) && !layout.heads.all { it == cell || confirmed(level, it) }) return false
        }
        return when (val support = step.support) {
            null -> true
            in layout.cells -> confirmed(level, support)
            else -> !BlockPlacer.awaitingServer(support) &&
                WitherPlanner.isSolid(level.getBlockState(support))
        }
    }

    /**
     * Overwrites the earlier Sent, so only the latest click per cell is tracked. airCells is never
     * shrunk.
     */
    fun record(cell: BlockPos, click: Int, tick: Int, air: Boolean) {
        sent[cell] = Sent(click, tick)
        attempts[cell] = (attempts[cell] ?: 0) + 1
        if (air) airCells.add(cell)
    }

    private companion object {
        /** How close a wither has to be to the base to be counted as the one this job made. */
        const val SPAWN_SEARCH = 2.0

        /** The area checked for withers that were already there. */
        const val KNOWN_RADIUS = 8.0
    }
}
