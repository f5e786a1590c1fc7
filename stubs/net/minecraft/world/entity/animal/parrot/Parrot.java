// Stand-in for Minecraft's Parrot (tamed with seeds).
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.world.level.Level;

public class Parrot extends net.minecraft.world.entity.TamableAnimal {
    public Parrot(Level level) {
        super(level);
    }
}
