// Stand-in for Minecraft's SpawnerRenderer (draws the mob spinning inside a spawner): draws nothing.
package net.minecraft.client.renderer.blockentity;

public class SpawnerRenderer {

    /** Queues the block entity's drawing: nothing is drawn here. */
    public void submit() {
    }
}
