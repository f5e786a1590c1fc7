// Stand-in for Minecraft's FireworkRocketEntity (a firework rocket in flight).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    public FireworkRocketEntity(Level level) {
        super(level);
    }

    /** The glider it boosts, if it was used by one. */
    private net.minecraft.world.entity.LivingEntity attachedToEntity;

    /** Ticks it has flown. */
    private int life;

    private net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;

    public net.minecraft.world.item.ItemStack getItem() { return item; }
}
