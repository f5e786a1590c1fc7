// Stand-in for Minecraft's Sound (one sound file of a sound event, with how it is played).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.ConstantFloat;

public record Sound(Identifier location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type,
        boolean shouldStream, boolean shouldPreload, int attenuationDistance) {
    public enum Type {
        FILE, SOUND_EVENT
    }
}
