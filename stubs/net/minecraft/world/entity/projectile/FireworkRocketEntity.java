// Stand-in for Minecraft's FireworkRocketEntity (a firework rocket in flight).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    public FireworkRocketEntity(Level level) {
        super(level);
    }
}
