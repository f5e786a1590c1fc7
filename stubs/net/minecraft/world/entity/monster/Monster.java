// Stand-in for Minecraft's Monster (a hostile mob).
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;

public class Monster extends net.minecraft.world.entity.Mob implements Enemy {
    public Monster(Level level) {
        super(level);
    }
}
