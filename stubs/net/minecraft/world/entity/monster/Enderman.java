// Stand-in for Minecraft's Enderman (creepy while angry at a player who looked at it).
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;

public class Enderman extends net.minecraft.world.entity.monster.Monster implements Enemy {
    private boolean creepy;

    public Enderman(Level level) {
        super(level);
    }

    public boolean isCreepy() { return creepy; }

    public void setCreepy(boolean creepy) { this.creepy = creepy; }
}
