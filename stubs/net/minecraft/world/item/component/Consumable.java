// Stand-in for Minecraft's Consumable (an item that is eaten or drunk, and what consuming it does).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

public record Consumable(List<ConsumeEffect> onConsumeEffects) {}
