// Stand-in for Minecraft's MaceItem (the mace, whose hit grows with the fall behind it).
package net.minecraft.world.item;

public class MaceItem extends Item {
    /** Whether a hit now is a smash: more than 1.5 blocks fallen and not gliding on an elytra. */
    public static boolean canSmashAttack(net.minecraft.world.entity.LivingEntity attacker) {
        return attacker.fallDistance > 1.5 && !attacker.isFallFlying();
    }
}
