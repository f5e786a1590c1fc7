// Stand-in for Minecraft's ConfirmLinkScreen: asks before a web link is opened, then goes back.
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    public final Screen lastScreen;
    public final URI uri;

    public ConfirmLinkScreen(Screen lastScreen, URI uri) {
        super(Component.literal("Open link?"));
        this.lastScreen = lastScreen;
        this.uri = uri;
    }

    /** Shows the question for the link; the link opens only if the player agrees. */
    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        // Nothing in this stub opens the link.
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(lastScreen, uri));
    }

    @Override
    public void onClose() { minecraft.setScreen(lastScreen); }
}
