// Stand-in for Minecraft's EndCrystal (the end crystal entity).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public EndCrystal(Level level, double x, double y, double z) {
        super(level);
        setPos(x, y, z);
        // An end crystal is two blocks wide and two high.
        setDimensions(2.0f, 2.0f);
    }
}
