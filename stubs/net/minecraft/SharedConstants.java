// Stand-in for Minecraft's SharedConstants: the game version this client is.
package net.minecraft;

public final class SharedConstants {
    /**
     * A fixed name, not the running game's version.
     */
    private static final WorldVersion CURRENT = () -> "stand-in";

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
