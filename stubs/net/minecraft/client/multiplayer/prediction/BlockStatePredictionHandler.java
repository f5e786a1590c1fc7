// Stand-in for Minecraft's BlockStatePredictionHandler (numbers the client's predicted block changes).
package net.minecraft.client.multiplayer.prediction;

public class BlockStatePredictionHandler {
    private int currentSequenceNr;
    /** The states the server confirmed, by packed block position. */
    private final it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<Object> serverVerifiedStates = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();

    /** The number of the latest predicted change. */
    public int currentSequence() { return currentSequenceNr; }

    /** Numbers the next predicted change. */
    public BlockStatePredictionHandler startPredicting() {
        currentSequenceNr++;
        return this;
    }
}
