// Stand-in for Minecraft's StringWidget: a widget that shows one line of text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private Component message;

    /**
     * The font is ignored here; Minecraft's StringWidget keeps it for drawing.
     */
    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height);
        this.message = message;
    }

    public StringWidget(Component message, Font font) {
        this(0, 0, font.width(message), font.lineHeight, message, font);
    }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }
}
