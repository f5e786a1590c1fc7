// Stand-in for Minecraft's BeaconRenderer (draws a beacon's beam): draws nothing.
package net.minecraft.client.renderer.blockentity;

public class BeaconRenderer {

    /** Queues the block entity's drawing: nothing is drawn here. */
    public void submit() {
    }
}
