// Stand-in for Minecraft's InputConstants (keyboard state by SDL scancode, key names).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class InputConstants {
    /** Scancodes held down now; the example host or a test presses and releases them. */
    public static final Set<Integer> KEYS_DOWN = new HashSet<>();

    public static boolean isKeyDown(int key) {
        return KEYS_DOWN.contains(key);
    }

    public enum Type {
        KEYBOARD("key.keyboard"),
        MOUSE("key.mouse");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            // A new Key each call, and Key lacks equals, unlike Minecraft's cached keys.
            return new Key(this, value);
        }
    }

    public static class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            return Component.literal(type.prefix + "." + value);
        }
    }
}
