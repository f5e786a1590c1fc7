// Stand-in for Minecraft's MobEffectUtil: an effect's time left as m:ss text.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class MobEffectUtil {
    private MobEffectUtil() {}

    /** Ticks left scaled by [scale] and turned into seconds at [tickRate]; infinite shows as the infinity sign. */
    public static Component formatDuration(MobEffectInstance effect, float scale, float tickRate) {
        // This gives a literal infinity sign, unlike Minecraft, which returns a translatable text.
        if (effect.isInfiniteDuration()) return Component.literal("\u221e");
        int ticks = Mth.floor(effect.getDuration() * scale);
        int seconds = Mth.floor(ticks / tickRate);
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        String text = hours > 0
            ? String.format("%d:%02d:%02d", hours, minutes, secs)
            : String.format("%d:%02d", minutes, secs);
        return Component.literal(text);
    }

    /** Whether [entity] digs faster from Haste or Conduit Power. */
    public static boolean hasDigSpeed(net.minecraft.world.entity.LivingEntity entity) {
        return entity.hasEffect(MobEffects.HASTE) || entity.hasEffect(MobEffects.CONDUIT_POWER);
    }

    /** The higher amplifier of [entity]'s Haste and Conduit Power. */
    public static int getDigSpeedAmplification(net.minecraft.world.entity.LivingEntity entity) {
        int haste = entity.hasEffect(MobEffects.HASTE) ? entity.getEffect(MobEffects.HASTE).getAmplifier() : 0;
        int conduit = entity.hasEffect(MobEffects.CONDUIT_POWER) ? entity.getEffect(MobEffects.CONDUIT_POWER).getAmplifier() : 0;
        return Math.max(haste, conduit);
    }
}
