// Stand-in for Minecraft's FishingHook (the bobber a fishing rod casts; biting while a fish is on it).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    private boolean biting;

    public FishingHook(Level level) {
        super(level);
    }

    /** Reeling in a hooked entity pulls it a tenth of the way toward the rod's owner. */
    protected void pullEntity(net.minecraft.world.entity.Entity entity) {
        net.minecraft.world.entity.Entity owner = getOwner();
        if (owner == null) return;
        net.minecraft.world.phys.Vec3 pull = new net.minecraft.world.phys.Vec3(owner.getX() - getX(), owner.getY() - getY(), owner.getZ() - getZ()).scale(0.1);
        entity.setDeltaMovement(entity.getDeltaMovement().add(pull));
    }
}
