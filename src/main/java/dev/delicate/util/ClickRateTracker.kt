/*
 * Keeps the last 256 values with their times in a ring buffer and judges whether a sustained burst
 * of varied input is in progress. record extends or restarts a burst. computeDelay returns the
 * time since the last record only when the burst has lasted long enough, no late mark was set and
 * enough distinct values are recent.
 */
package dev.delicate.util

class ClickRateTracker(
    private val maxGap: Long = defaultMaxGap,
    private val minDuration: Long = defaultMinDuration,
    private val minCount: Int = defaultMinCount,
    private val windowSpan: Long = defaultWindowSpan,
) {
    private val values = IntArray(capacity)
    private val timestamps = LongArray(capacity)

    private var head = 0
    private var size = 0

    private var burstStart = 0L
    private var lastTime = 0L
    private var lastMark = 0L

    @Synchronized
    fun record(value: Int, time: Long) {
        // A gap over maxGap restarts the burst: with the default of 500, records at 1000 then 1600
        // start a new burst at 1600.
        if (lastTime == 0L || time - lastTime > maxGap) burstStart = time
        lastTime = time
        lastMark = time
        values[head] = value
        timestamps[head] = time
        head = (head + 1) % capacity
        if (size < capacity) size++
    }

    @Synchronized
    fun setLastMark(mark: Long) {
        lastMark = mark
    }

    @Synchronized
    fun reset() {
        burstStart = 0L
        lastTime = 0L
        lastMark = 0L
        size = 0
    }

    @Synchronized
    fun computeDelay(now: Long): Long {
        if (lastTime == 0L || lastTime - burstStart < minDuration) return 0L
        // record sets lastMark equal to lastTime, so only a setLastMark over 50 after the last
        // record disables the delay.
        if (lastMark - lastTime > tailGrace) return 0L
        if (countDistinct(lastTime) < minCount) return 0L

        return (now - lastTime).coerceAtLeast(0)
    }

    // Counts distinct values recorded within windowSpan of the given time, newest first, up to minCount.
    private fun countDistinct(now: Long): Int {
        val seen = IntArray(minCount)
        var found = 0

        for (i in 0 until size) {
            // Walks back from the newest slot: with head 0 and size 256, i = 0 gives index 255.
            val index = (head - 1 - i + capacity) % capacity
            // Timestamps grow newest to oldest along this walk, so the first one outside the
            // window ends the scan.
            if (now - timestamps[index] > windowSpan) break

            val value = values[index]
            var duplicate = false
            for (j in 0 until found) {
                if (seen[j] == value) {
                    duplicate = true
                    break
                }
            }

            if (!duplicate) {
                seen[found++] = value
                if (found >= minCount) break
            }
        }

        return found
    }

    companion object {
        const val defaultMaxGap = 500L
        const val defaultMinDuration = 3000L
        const val defaultMinCount = 3
        const val defaultWindowSpan = 300L
        private const val tailGrace = 50L
        private const val capacity = 256
    }
}
