// Stand-in for Minecraft's AbstractArrow (arrows and tridents in flight).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    protected AbstractArrow(Level level) {
        super(level);
    }
}
