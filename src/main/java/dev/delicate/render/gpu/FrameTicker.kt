/*
 * Counts frames, calls endFrame on every registered uniform buffer each tick, and gives a seconds
 * clock that wraps every hour.
 */
package dev.delicate.render.gpu

object FrameTicker {

    private val listeners = mutableListOf<UniformBuffer>()
    private var tickCount: Long = 0L
    private const val CYCLE_MILLIS: Long = 3_600_000L

    fun getTickCount(): Long = tickCount

    fun addListener(listener: UniformBuffer) {
        listeners += listener
    }

    fun tick() {
        tickCount++
        listeners.forEach { it.endFrame() }
    }

    fun getTimeSeconds(): Float {
        return ((System.nanoTime() / 1_000_000L % CYCLE_MILLIS) / 1000.0f)
    }
}
