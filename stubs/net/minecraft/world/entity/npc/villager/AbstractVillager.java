// Stand-in for Minecraft's AbstractVillager (villagers and wandering traders: mobs that trade).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.level.Level;

public class AbstractVillager extends net.minecraft.world.entity.AgeableMob {
    public AbstractVillager(Level level) {
        super(level);
    }
}
