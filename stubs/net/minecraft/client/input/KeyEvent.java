// Stand-in for Minecraft's KeyEvent: a key press as the keyboard handler receives it.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    /** SDL's KMOD_SHIFT. */
    public boolean hasShiftDown() { return (modifiers & 0x0003) != 0; }

    /** Ctrl (SDL's KMOD_CTRL, left or right) is held. */
    public boolean hasControlDown() { return (modifiers & 0x00C0) != 0; }

    /** Ctrl+V: key is SDL's scancode for V (25). */
    public boolean isPaste() { return key == 25 && hasControlDown(); }
}
