// Stand-in for Minecraft's AbstractMinecart (a minecart; the plain one can be ridden).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.Level;

public class AbstractMinecart extends net.minecraft.world.entity.Entity {
    private final boolean rideable;

    public AbstractMinecart(Level level, boolean rideable) {
        super(level);
        this.rideable = rideable;
    }

    public boolean isRideable() { return rideable; }

    @Override
    public boolean isPickable() { return !isRemoved(); }
}
