// Stand-in for Minecraft's Overlay: what lies over every screen, such as the loading screen at startup.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
    /** One frame of the overlay, drawn over everything. */
    public abstract void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
