// Stand-in for Minecraft's SoundEngine (plays sounds; here only the result kinds of a play).
package net.minecraft.client.sounds;

public class SoundEngine {
    /** What became of a request to play a sound. */
    public enum PlayResult {
        STARTED, STARTED_SILENTLY, NOT_STARTED
    }
}
