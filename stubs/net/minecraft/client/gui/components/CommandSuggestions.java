// Stand-in for Minecraft's CommandSuggestions (the command hints and suggestion list under the chat box).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

public class CommandSuggestions {
    private final List<FormattedCharSequence> commandUsage = new ArrayList<>();
    private int commandUsagePosition;
    private int commandUsageWidth;
    private boolean anchorToBottom;
    private Screen screen;

    /** The open list of suggestions. */
    public class SuggestionsList {
        private net.minecraft.client.renderer.Rect2i rect;
        private int offset;
        private int current;
    }
}
