// Stand-in for Minecraft's Strider (rideable once saddled).
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;

public class Strider extends net.minecraft.world.entity.animal.Animal {
    private boolean saddled;

    public Strider(Level level) {
        super(level);
    }

    public boolean isSaddled() { return saddled; }

    public void setSaddled(boolean saddled) { this.saddled = saddled; }
}
