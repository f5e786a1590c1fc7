// Stand-in for Minecraft's GuiRenderState: the GUI elements queued this frame (kept in a list, never drawn).
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiRenderState {
    public final List<GuiElementRenderState> elements = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState element) {
        elements.add(element);
    }

    public void reset() {
        elements.clear();
    }
}
