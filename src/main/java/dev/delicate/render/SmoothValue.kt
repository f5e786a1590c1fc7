package dev.delicate.render

import kotlin.math.exp

/**
 * Таймер кадра: хранит прошедшее между вызовами [update] время в секундах,
 * ограниченное [maxDelta], для независимых от FPS анимаций.
 */
class SmoothValue(private val maxDelta: Float = 0.1f) {
    var value = 0f
        private set
    private var lastNanos = 0L

    /** Пересчитать value на основе прошедшего с последнего вызова времени. */
    fun update() {
        val now = System.nanoTime()
        // The first call after construction or reset gives 0, so nothing jumps by the time since
        // start. The clamp turns a stall into at most maxDelta seconds and a negative gap into 0.
        value = if (lastNanos == 0L) 0f else ((now - lastNanos).toDouble() / 1e9).toFloat().coerceIn(0f, maxDelta)
        lastNanos = now
    }

    fun reset() {
        lastNanos = 0L
        value = 0f
    }

    /** Экспоненциальное сглаживание: 1 - e^(-rate * dt). */
    fun factor(rate: Float): Float {
        // With rate 10 and a delta of 0.1 s, the factor is 1 - e^-1 ≈ 0.63. With a zero delta, the
        // factor is 0.
        return 1f - exp((-rate * value).toDouble()).toFloat()
    }

    /** Плавно перейти от current к target с заданной скоростью. */
    fun smoothTowards(current: Float, target: Float, rate: Float): Float {
        return current + (target - current) * factor(rate)
    }
}
