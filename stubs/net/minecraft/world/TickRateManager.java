// Stand-in for Minecraft's TickRateManager: the level's ticks per second.
package net.minecraft.world;

public class TickRateManager {
    private float tickrate = 20f;

    public float tickrate() { return tickrate; }

    public float millisecondsPerTick() { return 1000f / tickrate; }

    public void setTickRate(float tickrate) { this.tickrate = tickrate; }
}
