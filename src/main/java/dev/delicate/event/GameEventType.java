package dev.delicate.event;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum GameEventType {
    WORLD_CHANGE,
    RESPAWN,
    DISCONNECT;

    @NotNull
    public static EnumEntries<GameEventType> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());
}
