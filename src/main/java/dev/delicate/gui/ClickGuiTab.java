package dev.delicate.gui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum ClickGuiTab {
    MODULES("ClickGUI"),
    WINDOWS("Windows"),
    WAYPOINTS("Waypoints"),
    HUD_EDITOR("Hud Editor");
    
    private final @NotNull String label;

    ClickGuiTab(String label) {
        this.label = label;
    }

    public final @NotNull String getLabel() {
        return this.label;
    }

    @NotNull
    public static EnumEntries<ClickGuiTab> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());
}
