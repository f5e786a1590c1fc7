// Stand-in for Minecraft's Sheep (eats wheat; shearable while it has wool).
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.level.Level;

public class Sheep extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.Shearable {
    private boolean sheared;

    public Sheep(Level level) {
        super(level, net.minecraft.world.item.Items.WHEAT);
    }

    public boolean isSheared() { return sheared; }

    public void setSheared(boolean sheared) { this.sheared = sheared; }

    @Override
    public boolean readyForShearing() { return isAlive() && !sheared && !isBaby(); }
}
