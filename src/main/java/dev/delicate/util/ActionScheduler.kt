package dev.delicate.util

import dev.delicate.DelicateMod
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType

/**
 * Defers actions to a later [tick], either unconditionally or by polling a
 * condition for a bounded number of ticks. Failures are logged per owner.
 */
object ActionScheduler : EventListener {
    private class ScheduledAction(val owner: Any, val action: () -> Unit)
    private class DelayedAction(val owner: Any, var ticksLeft: Int, val condition: () -> Boolean)

    private const val DEFAULT_DELAY = 40

    private var pending = ArrayList<ScheduledAction>(8)
    private var spare = ArrayList<ScheduledAction>(8)
    private val delayed = LinkedHashMap<Any, DelayedAction>()

    /** Whether a [runScoped] block is currently executing. */
    var isRunning: Boolean = false
        private set

    /**
     * Runs [block] with [isRunning] set, resetting it in a finally block so a
     * throwing block does not leave the flag stuck at true.
     */
    inline fun <T> runScoped(block: () -> T): T {
        setRunning(true)
        try {
            return block()
        } finally {
            setRunning(false)
        }
    }

    /** Sets [isRunning]; published so the inlined [runScoped] can call it. */
    @PublishedApi
    internal fun setRunning(running: Boolean) {
        isRunning = running
    }

    /** Queues [action] for the next [tick]. Actions queued from inside a running action run on the following tick. */
    fun schedule(owner: Any, action: () -> Unit) {
        pending.add(ScheduledAction(owner, action))
    }

    /** Polls [condition] every [tick] until it returns `true`, for at most [DEFAULT_DELAY] ticks. Replaces any earlier condition of [owner]. */
    fun scheduleWhen(owner: Any, condition: () -> Boolean) {
        delayed[owner] = DelayedAction(owner, DEFAULT_DELAY, condition)
    }

    /** Drops every queued and delayed action registered under [owner]. */
    fun cancel(owner: Any) {
        pending.removeAll { ownedBy(owner, it) }
        delayed.remove(owner)
    }

    /** Whether [owner] has a queued or condition-delayed action that hasn't finished yet. */
    fun isScheduled(owner: Any): Boolean = delayed.containsKey(owner) || pending.any { it.owner === owner }

    fun tick() {
        runPending()
        runDelayed()
    }

    private fun runPending() {
        if (pending.isEmpty()) return
        // Swap buffers so actions scheduled while running land in the fresh list.
        val iter = spare
        spare = pending
        pending = iter
        // The incoming list was cleared at the end of the previous run, so clearing again keeps it
        // empty for new schedules.
        pending.clear()
        // cancel() and isScheduled() only see pending, so while this batch runs, its actions can
        // no longer be cancelled or found.
        var i = 0
        while (i < spare.size) {
            val scheduled = spare[i++]
            try {
                scheduled.action()
            } catch (t: Throwable) {
                logFailure(scheduled.owner, t)
            }
        }
        // Cleared after the batch so finished actions are not held until the next tick.
        spare.clear()
    }

    private fun runDelayed() {
        if (delayed.isEmpty()) return
        // The keys are copied because a condition may call scheduleWhen or cancel and change the
        // map during iteration.
        for (owner in ArrayList(delayed.keys)) {
            // This skips owners cancelled by an earlier condition in this same pass.
            val scheduled = delayed[owner] ?: continue
            val ready = try {
                scheduled.condition.invoke()
            } catch (t: Throwable) {
                logFailure(owner, t)
                // A throwing condition counts as ready, so it is dropped rather than polled again.
                true
            }
            // The condition replaced or cancelled its own entry. The newer entry keeps its full
            // tick count.
            if (delayed[owner] !== scheduled) continue
            // Starting from DEFAULT_DELAY 40, an entry that never becomes ready is removed on its
            // 40th poll.
            if (ready || --scheduled.ticksLeft <= 0) delayed.remove(owner)
        }
    }

    private fun logFailure(owner: Any, t: Throwable) {
        DelicateMod.logger.error("[ActionScheduler] ${owner.javaClass.simpleName} action failed", t)
    }

    /**
     * Any event type drops all queued and delayed work without running it.
     */
    override fun onEvent(event: GameEventType) {
        pending.clear()
        spare.clear()
        delayed.clear()
    }

    /** Reference equality on the owner. */
    private fun ownedBy(owner: Any, action: ScheduledAction): Boolean {
        return action.owner === owner
    }
}
