// Stand-in for Blaze3D's CursorTypes: the standard cursor shapes.
package com.mojang.blaze3d.platform.cursor;

/**
 * Every shape but ARROW falls back to ARROW, which has no fallback.
 */
public final class CursorTypes {
    public static final CursorType ARROW = CursorType.createStandardCursor(0, "arrow", null);
    public static final CursorType IBEAM = CursorType.createStandardCursor(1, "ibeam", ARROW);
    public static final CursorType POINTING_HAND = CursorType.createStandardCursor(2, "pointing_hand", ARROW);
    public static final CursorType RESIZE_EW = CursorType.createStandardCursor(3, "resize_ew", ARROW);
    public static final CursorType RESIZE_NS = CursorType.createStandardCursor(4, "resize_ns", ARROW);
    public static final CursorType RESIZE_ALL = CursorType.createStandardCursor(7, "resize_all", ARROW);

    private CursorTypes() {
    }
}
