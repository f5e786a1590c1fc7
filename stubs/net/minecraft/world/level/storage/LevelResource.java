// Stand-in for Minecraft's LevelResource (a path inside a saved world's folder).
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String id() { return id; }
}
