// Stand-in for Minecraft's SystemToast: a toast shown to the player is printed as plain text.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    public static class SystemToastId {
        public final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        System.out.println("[Toast] " + title.getString() + (message == null ? "" : ": " + message.getString()));
    }
}
