// Stand-in for Minecraft's Cat (tamed with fish).
package net.minecraft.world.entity.animal.feline;

import net.minecraft.world.level.Level;

public class Cat extends net.minecraft.world.entity.TamableAnimal {
    public Cat(Level level) {
        // No food is listed, so isFood is always false, unlike the game's cat.
        super(level);
    }
}
