// Stand-in for Minecraft's EnchantTableRenderer (draws the book above an enchanting table): draws nothing.
package net.minecraft.client.renderer.blockentity;

public class EnchantTableRenderer {

    /** Queues the block entity's drawing: nothing is drawn here. */
    public void submit() {
    }
}
