/*
 * Names four crystal states, from STANDING to GONE; getEntries returns them as a Kotlin
 * EnumEntries list built once from values().
 */
package dev.delicate.util.combat.crystal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum CrystalStatus {
    STANDING,
    BREAK_SENT,
    STUCK,
    GONE;

    @NotNull
    public static EnumEntries<CrystalStatus> getEntries() {
        return ENTRIES;
    }

    @NotNull
    private static final EnumEntries<CrystalStatus> ENTRIES = EnumEntriesKt.enumEntries(values());
}
