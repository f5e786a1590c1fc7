// Stand-in for Minecraft's ThrownEnderpearl (an ender pearl in flight).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(Level level) {
        super(level);
    }
}
