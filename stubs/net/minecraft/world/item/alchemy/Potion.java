// Stand-in for Minecraft's Potion (a named potion kind, registered by key).
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;
    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> effects;

    public Potion(String name, net.minecraft.world.effect.MobEffectInstance... effects) {
        this.name = name;
        this.effects = java.util.List.of(effects);
    }

    /** The effects a drink (or a tipped arrow) of this potion gives. */
    public java.util.List<net.minecraft.world.effect.MobEffectInstance> getEffects() { return effects; }

    @Override
    public String toString() { return name; }
}
