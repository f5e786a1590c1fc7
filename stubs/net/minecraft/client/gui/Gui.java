// Stand-in for Minecraft's Gui: the open screen, the HUD with its chat, and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /** The in-game HUD layer; it holds the chat. */
    public static class Hud {
        public final ChatComponent chat = new ChatComponent();

        public ChatComponent getChat() { return chat; }
    }

    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public void tick() {
        hud.chat.tick();
    }
}
