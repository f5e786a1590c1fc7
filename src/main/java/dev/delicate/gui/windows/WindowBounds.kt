package dev.delicate.gui.windows

/**
 * A window's rectangle in GUI pixels: top-left corner and size.
 */
class WindowBounds(val x: Int, val y: Int, val w: Int, val h: Int) {
    val left: Int get() = x
    val top: Int get() = y
    /**
     * x 10 with w 20 gives a right edge of 30.
     */
    val right: Int get() = x + w
    val bottom: Int get() = y + h

    /**
     * HitRegions takes the rectangle as x, y, w, h in that order.
     */
    fun contains(px: Double, py: Double): Boolean = HitRegions.contains(intArrayOf(x, y, w, h), px, py)
}
