// Stand-in for Minecraft's ToastManager (the pop-ups in the screen corner): draws nothing.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
    /** Screen slots taken by the toasts showing now, one bit per slot. */
    private final java.util.BitSet occupiedSlots = new java.util.BitSet(5);

    /** Gathers the toasts to draw this frame: nothing is drawn here. */
    public void extractRenderState() {
    }
}
