/*
 * Enumerates six placement modes, SPACE through GAP; getEntries returns them as a Kotlin
 * EnumEntries list built once from values().
 */
package dev.delicate.util.world.wither;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum PlacementMode {
    SPACE,
    REACH,
    TAG,
    FACE,
    SUPPORT,
    GAP;

    @NotNull
    public static EnumEntries<PlacementMode> getEntries() {
        return ENTRIES;
    }

    @NotNull
    private static final EnumEntries<PlacementMode> ENTRIES = EnumEntriesKt.enumEntries(values());
}
