// Stand-in for Minecraft's AbstractSignRenderer (draws a sign and its writing): draws nothing.
package net.minecraft.client.renderer.blockentity;

public abstract class AbstractSignRenderer {

    /** Queues the sign's writing: nothing is drawn here. */
    protected void submitSignText() {
    }
}
