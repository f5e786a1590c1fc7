// Stand-in for Minecraft's SoundManager (plays sound instances; the stand-in plays nothing).
package net.minecraft.client.sounds;

public class SoundManager {
    public void play(net.minecraft.client.resources.sounds.SoundInstance sound) {
    }
}
