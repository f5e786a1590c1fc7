// Stand-in for Minecraft's KeyboardHandler: only the clipboard, kept as a string.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Kept here only; Minecraft's uses the system clipboard.
     */
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String clipboard) { this.clipboard = clipboard; }

    /**
     * A key from the window (action 0 release, 1 press, 2 repeat): an open screen takes it; otherwise the
     * controls bound to the key are held down or let go.
     */
    public void keyPress(long window, int action, net.minecraft.client.input.KeyEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (window != mc.getWindow().handle()) return;
        net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
        if (screen != null) {
            if (action == 0) screen.keyReleased(event);
            else screen.keyPressed(event);
            return;
        }
        for (KeyMapping mapping : mc.options.keyMappings) {
            if (mapping.matches(event)) mapping.setDown(action != 0);
        }
    }

    /** A character typed in the window goes to the open screen. */
    public void charTyped(long window, net.minecraft.client.input.CharacterEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (window != mc.getWindow().handle() || mc.gui.screen() == null) return;
        mc.gui.screen().charTyped(event);
    }
}
