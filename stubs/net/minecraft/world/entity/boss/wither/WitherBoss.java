// Stand-in for Minecraft's WitherBoss (the wither boss).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class WitherBoss extends LivingEntity {
    public WitherBoss(Level level) {
        super(level);
    }

    private int invulnerableTicks;

    /** Ticks left of the spawn charge-up, during which the wither can't be hurt. */
    public int getInvulnerableTicks() { return invulnerableTicks; }

    public void setInvulnerableTicks(int invulnerableTicks) { this.invulnerableTicks = invulnerableTicks; }
}
