// Stand-in for Minecraft's Enemy (marks a hostile mob kind).
package net.minecraft.world.entity.monster;

public interface Enemy {
}
