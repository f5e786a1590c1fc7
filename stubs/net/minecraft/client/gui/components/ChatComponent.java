// Stand-in for Minecraft's chat HUD: keeps the shown lines (newest first) and prints each as plain text.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<String> trimmedMessages = new ArrayList<>();
    private int tick;

    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }

    /** A chat line shown to the player: kept newest first and printed as plain text. */
    public void addMessage(Component message) {
        // Unlike Minecraft's chat, which keeps the latest 100 messages wrapped to its width,
        // nothing is dropped or wrapped here.
        allMessages.add(0, new GuiMessage(tick, message));
        String plain = plain(message.getString());
        trimmedMessages.add(0, plain);
        System.out.println(plain);
    }

    /** The shown lines as plain text, newest first. */
    public List<String> getShownLines() {
        return trimmedMessages;
    }

    /** Empties the chat box; the flag also drops the history of sent lines (kept nowhere here). */
    public void clearMessages(boolean clearSentHistory) {
        allMessages.clear();
        trimmedMessages.clear();
    }

    public void tick() {
        tick++;
    }

    public void rescaleChat() {
        refreshTrimmedMessages();
    }

    private void refreshTrimmedMessages() {
        trimmedMessages.clear();
        for (GuiMessage m : allMessages) trimmedMessages.add(plain(m.content().getString()));
    }

    /** Drops the § formatting codes, leaving the text a player reads. */
    public static String plain(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }
}
