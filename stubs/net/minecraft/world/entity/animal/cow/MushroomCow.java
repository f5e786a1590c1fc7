// Stand-in for Minecraft's MushroomCow (the mooshroom: eats wheat; shearable while grown).
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.level.Level;

public class MushroomCow extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.Shearable {
    public MushroomCow(Level level) {
        super(level, net.minecraft.world.item.Items.WHEAT);
    }

    @Override
    public boolean readyForShearing() { return isAlive() && !isBaby(); }
}
