// Stand-in for Minecraft's DeltaTracker: how far the current frame is between two ticks.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return partialTick; }

    public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
}
