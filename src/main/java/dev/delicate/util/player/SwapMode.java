/*
 * Offers two swap modes, SWAP and DIRECT; getEntries returns them as a Kotlin EnumEntries list
 * created once from values().
 */
package dev.delicate.util.player;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SwapMode {
    SWAP,
    DIRECT;

    @NotNull
    public static EnumEntries<SwapMode> getEntries() {
        return ENTRIES;
    }

    @NotNull
    private static final EnumEntries<SwapMode> ENTRIES = EnumEntriesKt.enumEntries(values());
}
