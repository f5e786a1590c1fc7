// Stand-in for Minecraft's CombatRules (damage reduction from protection points).
package net.minecraft.world.damagesource;

public final class CombatRules {
    private CombatRules() {}

    /** Each protection point takes 4% off, counting at most 20 points (80%). */
    public static float getDamageAfterMagicAbsorb(float damage, float protection) {
        float points = Math.max(0.0f, Math.min(protection, 20.0f));
        return damage * (1.0f - points / 25.0f);
    }
}
