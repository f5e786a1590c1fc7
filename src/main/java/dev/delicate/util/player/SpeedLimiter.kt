package dev.delicate.util.player

import kotlin.math.max
import kotlin.math.min

/**
 * Shared acceleration/brake model for per-tick horizontal motion caps.
 *
 * `current` ramps linearly up to `cap`, bounded by a ceiling that
 * [capAndReset] can lower.
 */
class SpeedLimiter {
    @Volatile
    private var current = 0.0

    @Volatile
    private var ceiling = Double.MAX_VALUE

    val currentSpeed: Double get() = current

    /**
     * Clear a coasting speed so the limiter stops driving the player.
     * [releaseCeiling] also lifts the [capAndReset] ceiling.
     */
    fun reset(releaseCeiling: Boolean = false) {
        current = 0.0
        if (releaseCeiling) ceiling = Double.MAX_VALUE
    }

    /**
     * Take one accelerating step and return the new speed. Below [floor]
     * the speed jumps straight to the floor rather than ramping up; the
     * ceiling keeps a speed lowered by [capAndReset] from climbing back.
     */
    fun accumulate(floor: Double, cap: Double, step: Double): Double {
        val limit = min(cap, ceiling).coerceAtLeast(floor)
        current = if (current < floor) floor else min(limit, current + step)
        return current
    }

    /**
     * If the current speed is above [limit], lower the ceiling to the larger
     * of [limit] and [DECAY] of the current speed; then reset the speed.
     */
    fun capAndReset(limit: Double) {
        if (current > limit) ceiling = max(limit, current * DECAY)
        current = 0.0
    }

    private companion object {
        /** Retained fraction of a hit-reduced cap on the next accumulation. */
        @Deprecated("")
        const val DECAY = 0.9
    }
}
