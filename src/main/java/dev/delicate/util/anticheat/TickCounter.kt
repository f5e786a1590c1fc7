package dev.delicate.util.anticheat

/** Counts server ticks (50 ms each) of wall time since it was made, so lag on the client doesn't slow it. */
class TickCounter {
    private val startNanos = System.nanoTime()

    fun current(): Int = ((System.nanoTime() - startNanos) / NANOS_PER_TICK).toInt()

    private companion object {
        const val NANOS_PER_TICK = 50_000_000L
    }
}
