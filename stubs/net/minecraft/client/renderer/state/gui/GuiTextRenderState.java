// Stand-in for Minecraft's GuiTextRenderState: one text queued for drawing under a 2D pose.
package net.minecraft.client.renderer.state.gui;

import org.joml.Matrix3x2f;

public class GuiTextRenderState {
    public final Matrix3x2f pose;

    public GuiTextRenderState(Matrix3x2f pose) {
        this.pose = pose;
    }
}
