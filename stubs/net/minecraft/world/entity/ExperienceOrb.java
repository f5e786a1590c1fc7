// Stand-in for Minecraft's ExperienceOrb (an experience orb lying in the world).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(Level level) {
        super(level);
    }
}
