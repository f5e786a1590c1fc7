// Stand-in for Minecraft's AgeableMob (a mob that is born a baby and grows up).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AgeableMob extends Mob {
    private boolean baby;

    public AgeableMob(Level level) {
        super(level);
    }

    /**
     * A plain flag here, unlike Minecraft, where a negative age makes a baby.
     */
    public boolean isBaby() { return baby; }

    public void setBaby(boolean baby) { this.baby = baby; }
}
