// Stand-in for Minecraft's FishingHook (the bobber a fishing rod casts; biting while a fish is on it).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    private boolean biting;

    public FishingHook(Level level) {
        super(level);
    }
}
