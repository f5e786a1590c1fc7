// Stand-in for Minecraft's AttackRange component (how near and how far an item hits, and the extra margin around targets).
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;

public record AttackRange(float minRange, float maxRange, float hitboxMargin) {
    /**
     * The entity is ignored here. In Minecraft, creative players and mobs can get other ranges
     * than the base ones.
     */
    public float effectiveMinRange(LivingEntity entity) { return minRange; }

    public float effectiveMaxRange(LivingEntity entity) { return maxRange; }

    /** Whether [box], widened by the hitbox margin and [extra], lies between the min and max range of [entity]'s eyes. */
    public boolean isInRange(LivingEntity entity, net.minecraft.world.phys.AABB box, double extra) {
        double distance = Math.sqrt(box.inflate(hitboxMargin + extra).distanceToSqr(entity.getEyePosition()));
        return distance >= effectiveMinRange(entity) && distance <= effectiveMaxRange(entity);
    }
}
