// Stand-in for Minecraft's Wolf (tamed with bones; can be angry).
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.level.Level;

public class Wolf extends net.minecraft.world.entity.TamableAnimal {
    private boolean angry;

    public Wolf(Level level) {
        // No food is listed, so isFood is always false, unlike the game's wolf.
        super(level);
    }

    public boolean isAngry() { return angry; }

    public void setAngry(boolean angry) { this.angry = angry; }
}
