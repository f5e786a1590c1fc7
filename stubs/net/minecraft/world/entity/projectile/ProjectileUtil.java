// Stand-in for Minecraft's ProjectileUtil (finds the entity a segment passes through first).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /**
     * The entity in [area] (other than [shooter], passing [filter]) whose box, grown by its pick
     * radius, the segment from [from] to [to] meets nearest to [from], within [maxDistanceSqr];
     * null if none.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
                                                     java.util.function.Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        EntityHitResult result = null;
        for (Entity entity : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            Vec3 point = box.contains(from) ? from : box.clip(from, to).orElse(null);
            if (point == null) continue;
            double distance = from.distanceToSqr(point);
            if (distance < best || (distance == 0 && best == 0)) {
                best = distance;
                result = new EntityHitResult(entity, point);
            }
        }
        return result;
    }
}
