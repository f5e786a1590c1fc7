// Stand-in for Minecraft's Camel.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.level.Level;

public class Camel extends net.minecraft.world.entity.animal.equine.AbstractHorse {
    public Camel(Level level) {
        // The camel eats nothing here, unlike Minecraft's, which eats cactus.
        super(level);
    }
}
