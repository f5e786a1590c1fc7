/*
 * Enumerates four entity categories; getEntries returns them as a Kotlin EnumEntries list built
 * once from values() in declaration order.
 */
package dev.delicate.util.combat;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum EntityCategory {
    PLAYER,
    FAKE_PLAYER,
    HOSTILE,
    PASSIVE;

    @NotNull
    public static EnumEntries<EntityCategory> getEntries() {
        return ENTRIES;
    }

    @NotNull
    private static final EnumEntries<EntityCategory> ENTRIES = EnumEntriesKt.enumEntries(values());
}
