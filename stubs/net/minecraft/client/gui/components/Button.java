// Stand-in for Minecraft's Button (a labelled widget that runs its action when pressed).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    private final Component message;
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height);
        this.message = message;
        this.onPress = onPress;
    }

    public Component getMessage() { return message; }

    /** Runs the button's action, as a click on it does. */
    public void onPress() { onPress.onPress(this); }

    private static final net.minecraft.resources.Identifier SPRITE = net.minecraft.resources.Identifier.withDefaultNamespace("widget/button");
    private static final net.minecraft.resources.Identifier SPRITE_HIGHLIGHTED = net.minecraft.resources.Identifier.withDefaultNamespace("widget/button_highlighted");

    /** Draws the button's sprite, highlighted while the mouse is over it (its label draws nothing here). */
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the mouse position sets the highlight here; Minecraft's button also highlights when
        // focused and draws a disabled sprite when inactive.
        boolean hovered = mouseX >= getX() && mouseY >= getY() && mouseX < getX() + getWidth() && mouseY < getY() + getHeight();
        graphics.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, hovered ? SPRITE_HIGHLIGHTED : SPRITE,
            getX(), getY(), getWidth(), getHeight(), -1);
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() { return new Button(x, y, width, height, message, onPress); }
    }
}
