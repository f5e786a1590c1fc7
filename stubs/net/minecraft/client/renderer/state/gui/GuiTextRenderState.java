// Stand-in for Minecraft's GuiTextRenderState: one text queued for drawing under a 2D pose.
package net.minecraft.client.renderer.state.gui;

import org.joml.Matrix3x2f;

public class GuiTextRenderState {
    public final Matrix3x2f pose;
    public final net.minecraft.client.gui.Font font;
    public final net.minecraft.util.FormattedCharSequence text;
    public final int x, y, color;
    public final boolean dropShadow;
    private net.minecraft.client.gui.Font.PreparedText preparedText;

    public GuiTextRenderState(net.minecraft.client.gui.Font font, net.minecraft.util.FormattedCharSequence text, Matrix3x2f pose, int x, int y, int color, boolean dropShadow) {
        this.font = font;
        this.text = text;
        this.pose = pose;
        this.x = x;
        this.y = y;
        this.color = color;
        this.dropShadow = dropShadow;
    }

    /** The text laid out by its font, once. */
    public net.minecraft.client.gui.Font.PreparedText ensurePrepared() {
        if (preparedText == null) preparedText = font.prepareText(text, x, y, color, dropShadow, false, 0);
        return preparedText;
    }
}
