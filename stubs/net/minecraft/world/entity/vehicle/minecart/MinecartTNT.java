// Stand-in for Minecraft's MinecartTNT (a minecart carrying TNT; not rideable).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.Level;

public class MinecartTNT extends AbstractMinecart {
    public MinecartTNT(Level level) {
        super(level, false);
    }
}
