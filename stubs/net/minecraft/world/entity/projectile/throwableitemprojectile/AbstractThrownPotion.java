// Stand-in for Minecraft's AbstractThrownPotion (a thrown splash or lingering potion).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.level.Level;

public class AbstractThrownPotion extends ThrowableItemProjectile {
    public AbstractThrownPotion(Level level) {
        super(level);
    }
}
