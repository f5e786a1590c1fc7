/*
 * Wraps the platform's standard cursor types in functions and builds two diagonal resize cursors
 * lazily on first use.
 */
package dev.delicate.gui.kit

import com.mojang.blaze3d.platform.cursor.CursorType
import com.mojang.blaze3d.platform.cursor.CursorTypes

object Cursors {

    fun resizeNsCursor(): CursorType = CursorTypes.RESIZE_NS
    fun resizeEwCursor(): CursorType = CursorTypes.RESIZE_EW
    fun resizeAllCursor(): CursorType = CursorTypes.RESIZE_ALL
    fun pointingHandCursor(): CursorType = CursorTypes.POINTING_HAND
    fun ibeamCursor(): CursorType = CursorTypes.IBEAM

    /**
     * by lazy creates each cursor once, on first read, and returns that same instance afterward.
     */
    val nwseCursor: CursorType by lazy { createNwseCursor() }
    val neswCursor: CursorType by lazy { createNeswCursor() }

    /**
     * These ids go to createStandardCursor together with a name and RESIZE_ALL.
     */
    private const val NWSE_CURSOR_ID = 5
    private const val NESW_CURSOR_ID = 6

    private fun createNwseCursor(): CursorType {
        return CursorType.createStandardCursor(
            NWSE_CURSOR_ID,
            "resize_nwse",
            CursorTypes.RESIZE_ALL
        )
    }

    private fun createNeswCursor(): CursorType {
        return CursorType.createStandardCursor(
            NESW_CURSOR_ID,
            "resize_nesw",
            CursorTypes.RESIZE_ALL
        )
    }
}
