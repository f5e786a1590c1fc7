// Stand-in for Fabric API's client chunk events (a chunk loads into / unloads from the client level).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    private ClientChunkEvents() {}

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ClientLevel level, LevelChunk chunk);
    }

    public static final Event<Load> CHUNK_LOAD = new Event<>(listeners -> (level, chunk) -> {
        for (Load l : listeners) l.onChunkLoad(level, chunk);
    });

    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(listeners -> (level, chunk) -> {
        for (Unload l : listeners) l.onChunkUnload(level, chunk);
    });
}
