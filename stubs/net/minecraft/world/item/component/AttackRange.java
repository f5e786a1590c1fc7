// Stand-in for Minecraft's AttackRange component (how near and how far an item hits, and the extra margin around targets).
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;

public record AttackRange(float minRange, float maxRange, float hitboxMargin) {
    public float effectiveMinRange(LivingEntity entity) { return minRange; }

    public float effectiveMaxRange(LivingEntity entity) { return maxRange; }
}
