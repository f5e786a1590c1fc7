// Stand-in for Minecraft's Arrow (a shot arrow entity).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Arrow extends Entity {
    public Arrow(Level level) {
        super(level);
    }
}
