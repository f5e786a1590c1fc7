package dev.delicate.gui.windows

/**
 * A window's rectangle in GUI pixels: top-left corner and size.
 */
class WindowBounds(val x: Int, val y: Int, val w: Int, val h: Int)
