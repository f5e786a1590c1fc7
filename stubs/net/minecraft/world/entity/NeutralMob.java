// Stand-in for Minecraft's NeutralMob (marks a mob kind that only fights back when provoked).
package net.minecraft.world.entity;

public interface NeutralMob {
}
