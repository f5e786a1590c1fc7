// Stand-in for Minecraft's Llama.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.level.Level;

public class Llama extends AbstractHorse {
    public Llama(Level level) {
        // The llama eats nothing here; Minecraft's eats wheat and hay bales.
        super(level);
    }
}
