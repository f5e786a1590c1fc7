// Stand-in for Minecraft's EyeOfEnder: the thrown eye, an entity the host moves along its flight.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EyeOfEnder extends Entity {
    public EyeOfEnder(Level level, double x, double y, double z) {
        super(level);
        setPos(x, y, z);
    }
}
