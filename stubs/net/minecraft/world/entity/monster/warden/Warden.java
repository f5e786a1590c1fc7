// Stand-in for Minecraft's Warden (the warden mob).
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Warden extends LivingEntity implements net.minecraft.world.entity.monster.Enemy {
    public Warden(Level level) {
        super(level);
    }
}
