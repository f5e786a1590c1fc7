// Stand-in for Minecraft's SnowGolem (shearable while it wears its pumpkin).
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.level.Level;

public class SnowGolem extends net.minecraft.world.entity.LivingEntity implements net.minecraft.world.entity.Shearable {
    private boolean pumpkin = true;

    public SnowGolem(Level level) {
        super(level);
    }

    public void setPumpkin(boolean pumpkin) { this.pumpkin = pumpkin; }

    @Override
    public boolean readyForShearing() { return isAlive() && pumpkin; }
}
