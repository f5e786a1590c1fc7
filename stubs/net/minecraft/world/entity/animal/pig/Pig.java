// Stand-in for Minecraft's Pig (rideable once saddled).
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.level.Level;

public class Pig extends net.minecraft.world.entity.animal.Animal {
    private boolean saddled;

    public Pig(Level level) {
        // Minecraft's pig also eats beetroot.
        super(level, net.minecraft.world.item.Items.CARROT, net.minecraft.world.item.Items.POTATO);
    }

    public boolean isSaddled() { return saddled; }

    public void setSaddled(boolean saddled) { this.saddled = saddled; }
}
