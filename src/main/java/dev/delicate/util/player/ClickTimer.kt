package dev.delicate.util.player

class ClickTimer {
    private var startTime = NO_TIME
    private var firstHitTime = NO_TIME
    private var recordTime = NO_TIME
    private var recordedFlag = false
    private var lastTick = NO_TICK
    private var pending = false
    var slot = -1
        private set

    fun reset() {
        startTime = NO_TIME
        firstHitTime = NO_TIME
        recordTime = NO_TIME
        recordedFlag = false
        lastTick = NO_TICK
        pending = false
        slot = -1
    }

    fun start(tickCount: Long, now: Int, slotId: Int) {
        startTime = tickCount
        slot = slotId
        firstHitTime = NO_TIME
        recordTime = NO_TIME
        recordedFlag = false
        lastTick = now
        pending = false
    }

    fun arm(now: Int) {
        startTime = NO_TIME
        recordTime = NO_TIME
        recordedFlag = false
        if (pending) return
        pending = true
        lastTick = now
    }

    fun recordPress(now: Int, tickCount: Long, force: Boolean = false) {
        if (startTime != NO_TIME || recordTime != NO_TIME) return
        pending = false
        recordTime = tickCount
        recordedFlag = force
        lastTick = now
    }

    fun recordFirstHit(targeted: Boolean, tickCount: Long) {
        if (!targeted || startTime == NO_TIME || firstHitTime != NO_TIME) return
        firstHitTime = tickCount
    }

    fun isStarted(): Boolean = startTime != NO_TIME

    fun isReady(
        tickCount: Long,
        delayMs: Double,
        jitterMs: Double,
        targeted: Long,
        skipTick: Boolean,
    ): Boolean {
        if (startTime == NO_TIME) return false
        val elapsed = tickCount - startTime
        if (elapsed < delayMs + 2 * jitterMs) return false
        return (firstHitTime != NO_TIME && (skipTick || targeted > firstHitTime)) || elapsed >= delayMs + HOLD_MS
    }

    fun isWindowOpen(tickCount: Long, skipTick: Boolean): Boolean {
        return recordTime != NO_TIME && (skipTick || recordedFlag || tickCount > recordTime)
    }

    fun isWithinTicks(currentTick: Int): Boolean {
        if (lastTick == NO_TICK) return false
        val diff = currentTick - lastTick
        return diff in 0..MAX_TICKS
    }

    fun canFire(currentTick: Int, pendingHit: Boolean): Boolean {
        if (!pendingHit || startTime != NO_TIME) return false
        return recordTime != NO_TIME && isWithinTicks(currentTick)
    }

    companion object {
        const val MIN_DELAY = 2
        const val HOLD_MS = 1000L
        const val MAX_TICKS = 20
        private const val NO_TIME = -1L
        private const val NO_TICK = Int.MIN_VALUE
    }
}
