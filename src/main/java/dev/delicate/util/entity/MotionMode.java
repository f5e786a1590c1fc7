/*
 * Enumerates five motion modes; getEntries exposes them as a Kotlin EnumEntries list created once
 * from values() in declaration order.
 */
package dev.delicate.util.entity;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum MotionMode {
    HOLD,
    LINEAR,
    DAMPED,
    ACCEL,
    STRAFE;

    @NotNull
    public static EnumEntries<MotionMode> getEntries() {
        return ENTRIES;
    }

    @NotNull
    private static final EnumEntries<MotionMode> ENTRIES = EnumEntriesKt.enumEntries(values());
}
