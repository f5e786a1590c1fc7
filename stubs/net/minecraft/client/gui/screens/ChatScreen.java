// Stand-in for Minecraft's ChatScreen: the open chat input line, with its command suggestions.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;
    private CommandSuggestions commandSuggestions;

    public ChatScreen(String initial) {
        this.initial = initial;
    }

    /** The input line along the bottom, holding the initial text; each edit updates the suggestions. */
    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.literal(""));
        input.setMaxLength(256);
        input.setValue(initial);
        input.setFocused(true);
        commandSuggestions = new CommandSuggestions(minecraft, this, input, font, true);
        input.setResponder(value -> commandSuggestions.updateCommandInfo());
        commandSuggestions.updateCommandInfo();
    }

    /** The suggestions take a key first, then the screen (Escape), then the input line. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter sends nothing here. The real screen sends the line and closes.
        return commandSuggestions.keyPressed(event) || super.keyPressed(event) || input.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return input.charTyped(event);
    }
}
