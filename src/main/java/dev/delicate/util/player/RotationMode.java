/*
 * Lists three rotation modes, STRICT, PACKET and NONE; getEntries returns them as a Kotlin
 * EnumEntries list built once from values().
 */
package dev.delicate.util.player;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum RotationMode {
    STRICT,
    PACKET,
    NONE;

    @NotNull
    public static EnumEntries<RotationMode> getEntries() {
        return ENTRIES;
    }

    @NotNull
    private static final EnumEntries<RotationMode> ENTRIES = EnumEntriesKt.enumEntries(values());
}
