// Stand-in for Minecraft's IntegratedServer (the server inside the client while playing singleplayer).
package net.minecraft.client.server;

import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final WorldData worldData;

    public IntegratedServer(String levelName) {
        this.worldData = () -> levelName;
    }

    public WorldData getWorldData() { return worldData; }
}
