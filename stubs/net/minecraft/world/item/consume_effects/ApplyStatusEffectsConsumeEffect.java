// Stand-in for Minecraft's ApplyStatusEffectsConsumeEffect (consuming the item gives these effects).
package net.minecraft.world.item.consume_effects;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public record ApplyStatusEffectsConsumeEffect(List<MobEffectInstance> effects) implements ConsumeEffect {}
