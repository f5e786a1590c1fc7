// Stand-in for Minecraft's BlocksAttacks component (how a held shield-like item blocks damage).
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderSet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public record BlocksAttacks(Optional<HolderSet<DamageType>> bypassedBy, List<DamageReduction> damageReductions) {

    /**
     * Damage blocked from a hit arriving at [angle] radians off the blocker's facing: each
     * reduction that covers the angle and the damage type blocks base + factor * damage (within
     * 0..damage); the total never exceeds the damage.
     */
    public float resolveBlockedDamage(DamageSource source, float damage, double angle) {
        float blocked = 0.0f;
        for (DamageReduction reduction : damageReductions) {
            blocked += reduction.resolve(source, damage, angle);
        }
        return Math.min(blocked, damage);
    }

    public record DamageReduction(float horizontalBlockingAngle, Optional<HolderSet<DamageType>> type, float base, float factor) {
        public float resolve(DamageSource source, float damage, double angle) {
            if (angle > Math.toRadians(horizontalBlockingAngle)) return 0.0f;
            if (type.isPresent() && !type.get().contains(source.typeHolder())) return 0.0f;
            return Math.max(0.0f, Math.min(base + factor * damage, damage));
        }
    }
}
