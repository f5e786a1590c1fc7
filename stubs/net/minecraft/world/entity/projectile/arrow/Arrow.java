// Stand-in for Minecraft's Arrow (a shot arrow entity).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(Level level) {
        super(level);
    }
}
