// Stand-in for Minecraft's VecDelta (an entity move as one step or as several, in 1/4096-block units).
package net.minecraft.network.protocol.game;

import java.util.List;

public sealed interface VecDelta permits VecDelta.Linear, VecDelta.Stepped {
    record Linear(short xa, short ya, short za) implements VecDelta {
    }

    record Stepped(List<Linear> steps) implements VecDelta {
    }
}
