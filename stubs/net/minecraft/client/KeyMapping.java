// Stand-in for Minecraft's KeyMapping: a named game control, bound to a key, that is held down or not.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final String boundKeyName;
    private boolean down;

    public KeyMapping(String name, String boundKeyName) {
        this.name = name;
        this.boundKeyName = boundKeyName;
    }

    public String getName() { return name; }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    /** The bound key's name as shown to the player, e.g. "W". */
    public Component getTranslatedKeyMessage() { return Component.literal(boundKeyName); }
}
