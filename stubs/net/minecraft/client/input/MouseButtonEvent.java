// Stand-in for Minecraft's MouseButtonEvent: a mouse button press at a GUI position (button 1 is the left one).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }
}
