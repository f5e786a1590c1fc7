// Stand-in for Minecraft's TamableAnimal (an animal a player can tame).
package net.minecraft.world.entity;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class TamableAnimal extends net.minecraft.world.entity.animal.Animal {
    private boolean tame;

    public TamableAnimal(Level level, Item... food) {
        super(level, food);
    }

    public boolean isTame() { return tame; }

    public void setTame(boolean tame) { this.tame = tame; }
}
