// Stand-in for Minecraft's KeyMapping: a named game control, bound to a key, that is held down or not.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final String boundKeyName;
    private boolean down;

    public KeyMapping(String name, String boundKeyName) {
        this(name, boundKeyName, -1, false);
    }

    /** Bound key: an SDL scancode, or with [mouse] an SDL mouse button (1 left, 2 middle, 3 right). */
    private final int boundCode;
    private final boolean mouse;

    public KeyMapping(String name, String boundKeyName, int boundCode, boolean mouse) {
        this.name = name;
        this.boundKeyName = boundKeyName;
        this.boundCode = boundCode;
        this.mouse = mouse;
    }

    /** Whether the key press is this control's key. */
    public boolean matches(net.minecraft.client.input.KeyEvent event) { return !mouse && boundCode >= 0 && event.key() == boundCode; }

    /** Whether the mouse press is this control's button. */
    public boolean matchesMouse(net.minecraft.client.input.MouseButtonEvent event) { return mouse && event.button() == boundCode; }

    public String getName() { return name; }

    /** The key or mouse button this control is bound to. */
    public com.mojang.blaze3d.platform.InputConstants.Key getBoundKey() {
        return (mouse ? com.mojang.blaze3d.platform.InputConstants.Type.MOUSE : com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD).getOrCreate(boundCode);
    }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    /** The bound key's name as shown to the player, e.g. "W". */
    public Component getTranslatedKeyMessage() { return Component.literal(boundKeyName); }
}
