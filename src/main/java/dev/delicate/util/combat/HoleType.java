/*
 * Lists four hole kinds and exposes them through getEntries as a Kotlin EnumEntries list created
 * once from values().
 */
package dev.delicate.util.combat;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum HoleType {
    OPEN,
    WEAK,
    SOLID,
    MINING;

    @NotNull
    public static EnumEntries<HoleType> getEntries() {
        return ENTRIES;
    }


    @NotNull
    private static final EnumEntries<HoleType> ENTRIES = EnumEntriesKt.enumEntries(values());
}
