// Stand-in for Minecraft's PotionContents (the potion a stack holds, if any).
package net.minecraft.world.item.alchemy;

import java.util.Optional;
import net.minecraft.core.Holder;

public record PotionContents(Optional<Holder<Potion>> potion) {
    /** Whether the potion held is [potion]. */
    public boolean is(Holder<Potion> potion) { return this.potion.isPresent() && this.potion.get().value() == potion.value(); }

    /** The effects of the potion held, if any. */
    public Iterable<net.minecraft.world.effect.MobEffectInstance> getAllEffects() {
        // Only the base potion's effects count here. Minecraft's PotionContents also adds the
        // stack's custom effects.
        return potion.map(p -> p.value().getEffects()).orElse(java.util.List.of());
    }
}
