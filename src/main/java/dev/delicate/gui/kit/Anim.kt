package dev.delicate.gui.kit

import dev.delicate.render.FrameClock
import kotlin.math.abs

/**
 * Animation helpers, built on [FrameClock]. Each tweened value is keyed by an [Any] identity
 * and smoothed toward its target; values that stop being read are pruned periodically.
 */
object Anim {
    private val clock = FrameClock()
    private val values = HashMap<Any, Float>()
    private val seen = HashMap<Any, Long>()
    private var frame = 0L

    /** Common approach rates. Higher = snappier. */
    const val FAST = 22f
    const val NORMAL = 15f
    const val SLOW = 9f

    /** Advance the clock once per rendered frame and prune stale values. */
    fun frame() {
        clock.tick()
        frame++
        if (frame % 600L == 0L) {
            // Keys not read for over 600 frames are dropped. The sweep runs only every 600th
            // frame, so an unused key can linger up to about 1200 frames.
            val stale = seen.filterValues { frame - it > 600L }.keys
            for (key in stale) {
                values.remove(key)
                seen.remove(key)
            }
        }
    }

    /** Rebase the clock, e.g. when a GUI opens. */
    fun reset() = clock.reset()

    /** Smoothly approach [target] for [key], returning the new value. */
    fun value(key: Any, target: Float, rate: Float = NORMAL): Float {
        // The first read of a key starts at its target, so a new value appears at once with no
        // easing.
        val current = values[key] ?: target
        // Within 0.002 of the target the value snaps to it, so it settles exactly instead of
        // creeping toward it forever.
        val next = if (abs(target - current) < 0.002f) target else clock.approach(current, target, rate)
        values[key] = next
        seen[key] = frame
        return next
    }

    /** Snap [key] directly to [value] with no easing. */
    fun set(key: Any, value: Float) {
        values[key] = value
        seen[key] = frame
    }

    /** Convenience: ease a boolean toward 1 (on) or 0 (off). */
    fun bool(key: Any, on: Boolean, rate: Float = NORMAL): Float =
        value(key, if (on) 1f else 0f, rate)
}
