// Stand-in for Minecraft's PredictiveAction (builds the packet of an action the client predicts, from its sequence number).
package net.minecraft.client.multiplayer.prediction;

import net.minecraft.network.protocol.Packet;

public interface PredictiveAction {
    Packet<?> predict(int sequence);
}
