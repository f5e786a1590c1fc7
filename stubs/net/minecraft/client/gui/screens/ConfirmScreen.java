// Stand-in for Minecraft's ConfirmScreen: a yes/no question whose answer goes to a callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    public final BooleanConsumer callback;
    public final Component message;

    /**
     * This stub never calls callback.
     */
    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }
}
