package dev.delicate.gui.windows

/**
 * Simple hit-region map for click targets. Each entry stores x, y, width, and height.
 */
class HitRegions {
    private val regions = LinkedHashMap<String, IntArray>()

    fun clear() {
        regions.clear()
    }

    fun putRegion(key: String, x: Int, y: Int, w: Int, h: Int) {
        regions[key] = intArrayOf(x, y, w, h)
    }

    fun getRegion(key: String): IntArray? = regions[key]

    fun containsPoint(key: String, x: Double, y: Double): Boolean {
        val r = regions[key] ?: return false
        return contains(r, x, y)
    }

    /** Returns the key of the last region containing (x, y) or null. */
    fun findRegionAt(x: Double, y: Double): String? {
        var result: String? = null
        // LinkedHashMap keeps first-insertion order, so re-putting a key keeps its old place.
        // Later-added regions win where regions overlap.
        for ((key, r) in regions) {
            if (contains(r, x, y)) result = key
        }
        return result
    }

    companion object {
        /**
         * Edges are half-open: the left and top edges hit, the right and bottom edges miss. A
         * width or height of zero or less never matches.
         */
        fun contains(r: IntArray, px: Double, py: Double): Boolean =
            px >= r[0] && px < r[0] + r[2] && py >= r[1] && py < r[1] + r[3]

        /** A list row's box cut to the list's [top]..[bottom], so a row scrolled partly out takes no click outside it. */
        fun rowBox(x: Int, y: Int, w: Int, h: Int, top: Int, bottom: Int): IntArray {
            val hitTop = y.coerceAtLeast(top)
            return intArrayOf(x, hitTop, w, (y + h).coerceAtMost(bottom) - hitTop)
        }
    }
}
