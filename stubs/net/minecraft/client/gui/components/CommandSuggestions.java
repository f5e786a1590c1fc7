// Stand-in for Minecraft's CommandSuggestions (the command hints and suggestion list under the chat box).
package net.minecraft.client.gui.components;

import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.util.FormattedCharSequence;

public class CommandSuggestions {
    /** SDL's scancode for Tab. */
    private static final int TAB = 43;

    private final Minecraft minecraft;
    private final Screen screen;
    private final EditBox input;
    private final Font font;
    private final List<FormattedCharSequence> commandUsage = new ArrayList<>();
    private int commandUsagePosition;
    private int commandUsageWidth;
    private final boolean anchorToBottom;
    private CompletableFuture<Suggestions> pendingSuggestions;
    private SuggestionsList suggestions;
    /** Set while a suggestion is written into the input, so the open list survives the edit. */
    private boolean keepSuggestions;

    public CommandSuggestions(Minecraft minecraft, Screen screen, EditBox input, Font font, boolean anchorToBottom) {
        this.minecraft = minecraft;
        this.screen = screen;
        this.input = input;
        this.font = font;
        this.anchorToBottom = anchorToBottom;
    }

    /**
     * The input changed: the old list and usage hint go, and the word before the cursor completes to
     * the names of the players online ("/" commands come from the server's command tree, which the
     * stand-in does not hold).
     */
    public void updateCommandInfo() {
        if (!keepSuggestions) suggestions = null;
        commandUsage.clear();
        String typed = input.getValue().substring(0, input.getCursorPosition());
        SuggestionsBuilder builder = new SuggestionsBuilder(typed, typed.lastIndexOf(' ') + 1);
        String word = builder.getRemaining().toLowerCase();
        if (minecraft.getConnection() != null) {
            for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
                if (info.getProfile().name().toLowerCase().startsWith(word)) builder.suggest(info.getProfile().name());
            }
        }
        pendingSuggestions = builder.buildFuture();
    }

    /** Opens the list of the finished suggestions, its first one selected. */
    public void showSuggestions(boolean narrateFirst) {
        if (pendingSuggestions == null || !pendingSuggestions.isDone()) return;
        Suggestions found = pendingSuggestions.join();
        if (found.isEmpty()) return;
        int width = 0;
        for (Suggestion s : found.getList()) width = Math.max(width, font.width(s.getText()));
        int x = font.width(input.getValue().substring(0, found.getRange().getStart()));
        int y = anchorToBottom ? screen.height - 12 - found.getList().size() * 12 : 24;
        suggestions = new SuggestionsList(x, y, width, found.getList());
    }

    /** Tab opens the list, then writes its selected suggestion; the open list takes the keys first. */
    public boolean keyPressed(KeyEvent event) {
        if (suggestions == null && event.key() == TAB) showSuggestions(true);
        return suggestions != null && suggestions.keyPressed(event);
    }

    /** The open list of suggestions. */
    public class SuggestionsList {
        private final net.minecraft.client.renderer.Rect2i rect;
        private final List<Suggestion> suggestionList;
        /** The input the suggestions were made for; each one is written into it. */
        private final String originalContents = input.getValue();
        private int offset;
        private int current;
        private boolean tabCycles;

        SuggestionsList(int x, int y, int width, List<Suggestion> suggestionList) {
            this.rect = new net.minecraft.client.renderer.Rect2i(x - 1, y, width + 1, Math.min(suggestionList.size(), 10) * 12);
            this.suggestionList = suggestionList;
        }

        /** Tab writes the selected suggestion; each later Tab moves on to the next one first. */
        public boolean keyPressed(KeyEvent event) {
            // Only Tab is handled; Minecraft's list also moves with the arrow keys and closes on
            // Escape.
            if (event.key() != TAB) return false;
            if (tabCycles) current = (current + 1) % suggestionList.size();
            offset = Math.max(0, current - 9);
            useSuggestion();
            tabCycles = true;
            return true;
        }

        public void useSuggestion() {
            keepSuggestions = true;
            input.setValue(suggestionList.get(current).apply(originalContents));
            keepSuggestions = false;
        }
    }
}
