// Stand-in for Minecraft's SoundInstance (one playing of a sound).
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    Identifier getIdentifier();

    WeighedSoundEvents getOrResolve(SoundManager manager);

    boolean isRelative();

    net.minecraft.sounds.SoundSource getSource();

    double getX();

    double getY();

    double getZ();

    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    enum Attenuation {
        NONE, LINEAR
    }
}
