// Stand-in for Minecraft's MobEffects (the status effects the project names).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * Only thirteen of the game's effects are here, and each is a direct holder made on the spot
 * rather than an entry registered in the game's effect registry, as Minecraft's own holders are.
 */
public final class MobEffects {
    private MobEffects() {}

    public static final Holder<MobEffect> RESISTANCE = Holder.direct(new MobEffect("Resistance", 0x9146F0, MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> FIRE_RESISTANCE = Holder.direct(new MobEffect("Fire Resistance", 0xFF9900, MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> STRENGTH = Holder.direct(new MobEffect("Strength", 0xFFC700, MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> WEAKNESS = Holder.direct(new MobEffect("Weakness", 0x484D48, MobEffectCategory.HARMFUL));
    public static final Holder<MobEffect> MINING_FATIGUE = Holder.direct(new MobEffect("Mining Fatigue", 0x4A4217, MobEffectCategory.HARMFUL));
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect("Blindness", 0x1F1F23, MobEffectCategory.HARMFUL));
    public static final Holder<MobEffect> LEVITATION = Holder.direct(new MobEffect("Levitation", 0xCEFFFF, MobEffectCategory.HARMFUL));
    public static final Holder<MobEffect> HASTE = Holder.direct(new MobEffect("Haste", 0xD9C043, MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> SLOW_FALLING = Holder.direct(new MobEffect("Slow Falling", 0xF3CFB9, MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> SPEED = Holder.direct(new MobEffect("Speed", 0x33EBFF, MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> SLOWNESS = Holder.direct(new MobEffect("Slowness", 0x8BAFE0, MobEffectCategory.HARMFUL));
    public static final Holder<MobEffect> INSTANT_HEALTH = Holder.direct(new MobEffect("Instant Health", 0xF82423, MobEffectCategory.BENEFICIAL));
    public static final Holder<MobEffect> CONDUIT_POWER = Holder.direct(new MobEffect("Conduit Power", 0x1DC2D1, MobEffectCategory.BENEFICIAL));
}
