// Stand-in for Minecraft's ConsumeEffect (one thing that happens when an item is consumed).
package net.minecraft.world.item.consume_effects;

public interface ConsumeEffect {
}
