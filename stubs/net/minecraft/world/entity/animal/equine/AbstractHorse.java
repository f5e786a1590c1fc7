// Stand-in for Minecraft's AbstractHorse (horses and their kin; ridden once tamed).
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.level.Level;

public class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
    private boolean tamed;

    public AbstractHorse(Level level) {
        super(level);
    }

    public boolean isTamed() { return tamed; }

    public void setTamed(boolean tamed) { this.tamed = tamed; }
}
