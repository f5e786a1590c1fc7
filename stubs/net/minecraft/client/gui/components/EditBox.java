// Stand-in for Minecraft's EditBox: a one-line text field; typed keys edit its value, and a responder hears each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int cursorPos;
    private int maxLength = 32;
    private Component hint;
    private boolean focused;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setHint(Component hint) { this.hint = hint; }

    public Component getHint() { return hint; }

    public String getValue() { return value; }

    /** The cursor moves to the end of the new text. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        if (responder != null) responder.accept(value);
    }

    public int getCursorPosition() { return cursorPos; }

    /** A typed character allowed in chat goes in at the cursor. */
    public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
        // Unlike Minecraft's edit box, this takes characters even when it is not focused.
        if (!event.isAllowedChatCharacter()) return false;
        int at = cursorPos;
        setValue(value.substring(0, at) + event.codepointAsString() + value.substring(at));
        cursorPos = Math.min(at + Character.charCount(event.codepoint()), value.length());
        return true;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    /** Backspace (SDL scancode 42) deletes the last character; other keys change nothing here. */
    public boolean keyPressed(KeyEvent event) {
        // Deletes the last character, not the one before the cursor as in Minecraft.
        if (event.key() == 42 && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }
}
