// Stand-in for Minecraft's ThrowableItemProjectile (a thrown item in flight: pearl, potion, snowball, egg ...).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class ThrowableItemProjectile extends Projectile {
    public ThrowableItemProjectile(Level level) {
        super(level);
    }
}
