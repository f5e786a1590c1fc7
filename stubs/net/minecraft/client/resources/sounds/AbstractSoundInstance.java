// Stand-in for Minecraft's AbstractSoundInstance (a sound playing: its id, slider, volume, pitch and place).
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final Identifier identifier;
    protected float volume = 1.0f;
    protected float pitch = 1.0f;
    protected double x;
    protected double y;
    protected double z;
    protected boolean relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected final RandomSource random;
    protected WeighedSoundEvents soundEvent;

    protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
        this.identifier = identifier;
        this.source = source;
        this.random = random;
    }

    @Override
    public Identifier getIdentifier() { return identifier; }

    /**
     * Returns the stored event, null unless set, without asking manager as Minecraft does.
     */
    @Override
    public WeighedSoundEvents getOrResolve(SoundManager manager) { return soundEvent; }

    @Override
    public boolean isRelative() { return relative; }

    @Override
    public SoundSource getSource() { return source; }

    @Override
    public double getX() { return x; }

    @Override
    public double getY() { return y; }

    @Override
    public double getZ() { return z; }
}
