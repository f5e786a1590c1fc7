// Stand-in for Blaze3D's CursorType: a mouse cursor shape by id and name (nothing is shown).
package com.mojang.blaze3d.platform.cursor;

public final class CursorType {
    private final int shape;
    private final String name;
    private final CursorType fallback;

    private CursorType(int shape, String name, CursorType fallback) {
        this.shape = shape;
        this.name = name;
        this.fallback = fallback;
    }

    /** A cursor of the system's standard shape; the fallback stands in where the system lacks it. */
    public static CursorType createStandardCursor(int shape, String name, CursorType fallback) {
        return new CursorType(shape, name, fallback);
    }

    public int shape() {
        return shape;
    }

    public CursorType fallback() {
        return fallback;
    }

    @Override
    public String toString() {
        return name;
    }
}
