/*
 * Stores one float per key in a shared map and moves it toward its target on each animate call,
 * stamping the key with the current tick. tick() advances the counter and evicts stale keys, while
 * tick() and render() each drive the shared SmoothValue.
 */
package dev.delicate.gui.kit

import dev.delicate.render.SmoothValue
import kotlin.math.abs

/** Per-key animation smoother. Keeps a smoothed value per key between frames and drops keys left untouched for longer than EXPIRY_TICKS. */
object Animations {

    private val smoother = SmoothValue()
    private val values = HashMap<Any, Float>()
    private val lastTouched = HashMap<Any, Long>()
    private var time = 0L

    fun tick() {
        smoother.update()
        time++
        if (time % EXPIRY_TICKS == 0L) {
            // Eviction runs only on ticks that are multiples of 600. For example, a key last
            // touched at tick 100 survives the check at 600 (gap 500) and is dropped at 1200 (gap
            // 1100). The keys are copied to a list first so the maps are not changed while being
            // iterated.
            val expired = lastTouched.filterValues { time - it > EXPIRY_TICKS }.keys.toList()
            for (key in expired) {
                values.remove(key)
                lastTouched.remove(key)
            }
        }
    }

    fun render() {
        smoother.reset()
    }

    fun animate(key: Any, target: Float, speed: Float = SPEED_DEFAULT): Float {
        // An unseen key starts at its target, so it does not animate the first time it is used.
        val cur = values[key] ?: target
        // A value within 0.002 of the target snaps exactly onto it instead of creeping toward it
        // forever.
        val next = if (abs(target - cur) < 0.002f) target else smoother.smoothTowards(cur, target, speed)
        values[key] = next
        lastTouched[key] = time
        return next
    }

    /** Snap value to target without animation. */
    fun setImmediate(key: Any, value: Float) {
        values[key] = value
        lastTouched[key] = time
    }

    fun animateToggle(key: Any, on: Boolean, speed: Float = SPEED_DEFAULT): Float =
        animate(key, if (on) 1f else 0f, speed)

    const val SPEED_DEFAULT = 15f
    private const val EXPIRY_TICKS = 600L

    const val SIZE_LARGE = 22f

    const val SIZE_SMALL = 9f
}
