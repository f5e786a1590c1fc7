// Stand-in for Minecraft's AbstractMinecartContainer (a chest or hopper minecart).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.Level;

public class AbstractMinecartContainer extends AbstractMinecart {
    public AbstractMinecartContainer(Level level) {
        super(level, false);
    }
}
