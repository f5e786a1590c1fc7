/*
 * Gives each key a fade factor that eases from 0.45 up to 1 over BoxRenderer.cornerCount ticks,
 * measured from the tick the key was first seen while depth testing was on. tick() advances the
 * clock, and prune() and clear() bound the timestamp map.
 */
package dev.delicate.render

import java.util.HashMap

class FadeCache {
    private val timestamps = HashMap<Long, Long>()
    private var currentTick: Long = 0

    fun tick() { currentTick++ }

    fun fadeFactor(key: Long): Float {
        // With depth testing off, the timestamp follows the current tick, so a fade starts from
        // the last such tick once depth testing is turned back on.
        if (!BoxRenderer.isDepthTest) {
            timestamps[key] = currentTick
            return 1f
        }

        val t0 = timestamps.getOrPut(key) { currentTick }
        val corners = BoxRenderer.cornerCount

        val elapsed = currentTick - t0
        if (elapsed >= corners) return 1f

        // Ease-out from 0.45 to 1.0 over the fade duration
        val raw = elapsed.toFloat() / corners
        val eased = 1f - (1f - raw) * (1f - raw)
        return 0.45f + 0.55f * eased
    }

    fun isSettled(key: Long): Boolean {
        if (!BoxRenderer.isDepthTest) return true
        val t0 = timestamps[key] ?: return false
        return currentTick - t0 >= BoxRenderer.cornerCount
    }

    fun prune(activeKeys: Set<Long>) {
        // Example: with 10 active keys, pruning only happens once the map holds more than 84
        // entries.
        if (timestamps.size > activeKeys.size * 2 + 64) {
            timestamps.keys.retainAll(activeKeys)
        }
    }

    fun clear() { timestamps.clear() }
}
