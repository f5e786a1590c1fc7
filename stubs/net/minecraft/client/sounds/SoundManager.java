// Stand-in for Minecraft's SoundManager (plays sound instances; the stand-in plays nothing).
package net.minecraft.client.sounds;

public class SoundManager {
    /** Every sound asked to play, oldest first; nothing is heard. */
    public final java.util.List<net.minecraft.client.resources.sounds.SoundInstance> played = new java.util.ArrayList<>();

    /**
     * Always STARTED, unlike Minecraft's engine result.
     */
    public SoundEngine.PlayResult play(net.minecraft.client.resources.sounds.SoundInstance sound) {
        played.add(sound);
        return SoundEngine.PlayResult.STARTED;
    }

    /** Plays [sound] after [delay] ticks; the stand-in records it as played now. */
    public void playDelayed(net.minecraft.client.resources.sounds.SoundInstance sound, int delay) {
        played.add(sound);
    }
}
