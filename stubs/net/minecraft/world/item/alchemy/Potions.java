// Stand-in for Minecraft's Potions (the potion kinds the project names; their effects are not stood in for).
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

/**
 * Holds one constant per potion kind, each a direct holder of a Potion built from a name and no
 * effects, so getEffects gives an empty list for every one of them, unlike Minecraft, where each
 * constant is a registered reference whose potion carries its effects.
 */
public final class Potions {
    private Potions() {}

    public static final Holder<Potion> WATER = Holder.direct(new Potion("water"));
    public static final Holder<Potion> AWKWARD = Holder.direct(new Potion("awkward"));
    public static final Holder<Potion> FIRE_RESISTANCE = Holder.direct(new Potion("fire_resistance"));
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = Holder.direct(new Potion("long_fire_resistance"));
    public static final Holder<Potion> HARMING = Holder.direct(new Potion("harming"));
    public static final Holder<Potion> STRONG_HARMING = Holder.direct(new Potion("strong_harming"));
    public static final Holder<Potion> HEALING = Holder.direct(new Potion("healing"));
    public static final Holder<Potion> STRONG_HEALING = Holder.direct(new Potion("strong_healing"));
    public static final Holder<Potion> INVISIBILITY = Holder.direct(new Potion("invisibility"));
    public static final Holder<Potion> LONG_INVISIBILITY = Holder.direct(new Potion("long_invisibility"));
    public static final Holder<Potion> LEAPING = Holder.direct(new Potion("leaping"));
    public static final Holder<Potion> LONG_LEAPING = Holder.direct(new Potion("long_leaping"));
    public static final Holder<Potion> STRONG_LEAPING = Holder.direct(new Potion("strong_leaping"));
    public static final Holder<Potion> NIGHT_VISION = Holder.direct(new Potion("night_vision"));
    public static final Holder<Potion> LONG_NIGHT_VISION = Holder.direct(new Potion("long_night_vision"));
    public static final Holder<Potion> POISON = Holder.direct(new Potion("poison"));
    public static final Holder<Potion> LONG_POISON = Holder.direct(new Potion("long_poison"));
    public static final Holder<Potion> STRONG_POISON = Holder.direct(new Potion("strong_poison"));
    public static final Holder<Potion> REGENERATION = Holder.direct(new Potion("regeneration"));
    public static final Holder<Potion> LONG_REGENERATION = Holder.direct(new Potion("long_regeneration"));
    public static final Holder<Potion> STRONG_REGENERATION = Holder.direct(new Potion("strong_regeneration"));
    public static final Holder<Potion> SLOWNESS = Holder.direct(new Potion("slowness"));
    public static final Holder<Potion> LONG_SLOWNESS = Holder.direct(new Potion("long_slowness"));
    public static final Holder<Potion> STRONG_SLOWNESS = Holder.direct(new Potion("strong_slowness"));
    public static final Holder<Potion> SLOW_FALLING = Holder.direct(new Potion("slow_falling"));
    public static final Holder<Potion> LONG_SLOW_FALLING = Holder.direct(new Potion("long_slow_falling"));
    public static final Holder<Potion> STRENGTH = Holder.direct(new Potion("strength"));
    public static final Holder<Potion> LONG_STRENGTH = Holder.direct(new Potion("long_strength"));
    public static final Holder<Potion> STRONG_STRENGTH = Holder.direct(new Potion("strong_strength"));
    public static final Holder<Potion> SWIFTNESS = Holder.direct(new Potion("swiftness"));
    public static final Holder<Potion> LONG_SWIFTNESS = Holder.direct(new Potion("long_swiftness"));
    public static final Holder<Potion> STRONG_SWIFTNESS = Holder.direct(new Potion("strong_swiftness"));
    public static final Holder<Potion> TURTLE_MASTER = Holder.direct(new Potion("turtle_master"));
    public static final Holder<Potion> LONG_TURTLE_MASTER = Holder.direct(new Potion("long_turtle_master"));
    public static final Holder<Potion> STRONG_TURTLE_MASTER = Holder.direct(new Potion("strong_turtle_master"));
    public static final Holder<Potion> WATER_BREATHING = Holder.direct(new Potion("water_breathing"));
    public static final Holder<Potion> LONG_WATER_BREATHING = Holder.direct(new Potion("long_water_breathing"));
    public static final Holder<Potion> WEAKNESS = Holder.direct(new Potion("weakness"));
    public static final Holder<Potion> LONG_WEAKNESS = Holder.direct(new Potion("long_weakness"));
}
