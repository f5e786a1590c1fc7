// Stand-in for Minecraft's BlockStatePredictionHandler (numbers the client's predicted block changes).
package net.minecraft.client.multiplayer.prediction;

public class BlockStatePredictionHandler {
    private int currentSequenceNr;

    /** The number of the latest predicted change. */
    public int currentSequence() { return currentSequenceNr; }
}
