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

    /** Takes the toast of this id off the screen; the stand-in shows none. */
    public static void forceHide(ToastManager manager, SystemToastId id) {
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        System.out.println("[Toast] " + title.getString() + (message == null ? "" : ": " + message.getString()));
    }
}
