// Stand-in for Minecraft's MobEffectInstance: one effect on an entity with its ticks left and its level.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false);
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }

    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /** Whether the effect runs out within [ticks] ticks (an endless one never does). */
    public boolean endsWithin(int ticks) { return !isInfiniteDuration() && duration <= ticks; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    public boolean isAmbient() { return ambient; }

    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    /** One tick passes: a finite effect loses a tick; false once it has run out. */
    public boolean tick() {
        if (isInfiniteDuration()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }
}
