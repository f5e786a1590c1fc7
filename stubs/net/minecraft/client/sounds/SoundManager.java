// Stand-in for Minecraft's SoundManager (plays sound instances; the stand-in plays nothing).
package net.minecraft.client.sounds;

public class SoundManager {
    /** Every sound asked to play, oldest first; nothing is heard. */
    public final java.util.List<net.minecraft.client.resources.sounds.SoundInstance> played = new java.util.ArrayList<>();

    public void play(net.minecraft.client.resources.sounds.SoundInstance sound) {
        played.add(sound);
    }
}
