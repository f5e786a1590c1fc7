// Stand-in for Minecraft's WeighedSoundEvents (the sounds one sound event picks from).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;

public class WeighedSoundEvents {
    private final Identifier location;
    private final String subtitle;
    public final java.util.List<Sound> sounds = new java.util.ArrayList<>();

    public WeighedSoundEvents(Identifier location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    public void addSound(Sound sound) { sounds.add(sound); }
}
