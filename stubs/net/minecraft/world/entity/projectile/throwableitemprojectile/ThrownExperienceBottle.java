// Stand-in for Minecraft's ThrownExperienceBottle (a thrown bottle o' enchanting).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.level.Level;

public class ThrownExperienceBottle extends ThrowableItemProjectile {
    public ThrownExperienceBottle(Level level) {
        super(level);
    }
}
