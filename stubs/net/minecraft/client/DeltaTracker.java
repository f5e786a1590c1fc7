// Stand-in for Minecraft's DeltaTracker: how far the current frame is between two ticks.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;
    /** Gives the length of a tick in milliseconds from the normal length (50 at 20 ticks a second). */
    private final it.unimi.dsi.fastutil.floats.FloatUnaryOperator targetMsptProvider;
    private long lastMillis = -1;

    public DeltaTracker() { this(millis -> millis); }

    public DeltaTracker(it.unimi.dsi.fastutil.floats.FloatUnaryOperator targetMsptProvider) {
        this.targetMsptProvider = targetMsptProvider;
    }

    /**
     * Moves the clock to [timeMillis]: the whole ticks due since the last call, each as long as the
     * provider says; the part of a tick left over becomes the partial tick. The first call only starts the clock.
     */
    public int advanceTime(long timeMillis) {
        if (lastMillis < 0) lastMillis = timeMillis;
        float ticks = partialTick + (timeMillis - lastMillis) / targetMsptProvider.apply(50f);
        lastMillis = timeMillis;
        int whole = (int) ticks;
        partialTick = ticks - whole;
        return whole;
    }

    /**
     * Argument ignored; Minecraft's keeps the partial tick still while paused or frozen.
     */
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return partialTick; }

    public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
}
