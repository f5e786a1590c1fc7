package dev.delicate.render

/**
 * Простой резолвер пересечений экранных rect'ов.
 *
 * Вызов [tryAddRect] пытается добавить прямоугольник: если пересекается
 * с любым ранее добавленным, возвращает false. Использует плоский
 * FloatArray с авто-расширением.
 */
class RectTracker {
    /**
     * Stored as left, top, right, bottom per rect.
     */
    private var rects = FloatArray(128) // 32 прямоугольника по 4 float
    private var count = 0

    fun clear() {
        // The capacity is kept, so a grown array is reused by the next pass.
        count = 0
    }

    /**
     * Пытается добавить прямоугольник. Возвращает true если не пересекается с другими.
     */
    fun tryAddRect(left: Float, top: Float, right: Float, bottom: Float): Boolean {
        for (i in 0 until count) {
            val base = i * 4
            // Strict comparisons mean rects that only share an edge do not count as overlapping.
            if (left < rects[base + 2] && right > rects[base] &&
                top < rects[base + 3] && bottom > rects[base + 1]
            ) return false
        }
        // The array doubles when full: the 33rd rect grows it from 128 to 256 floats.
        if ((count + 1) * 4 > rects.size) {
            rects = rects.copyOf(rects.size * 2)
        }
        val base = count * 4
        rects[base] = left
        rects[base + 1] = top
        rects[base + 2] = right
        rects[base + 3] = bottom
        count++
        return true
    }
}
