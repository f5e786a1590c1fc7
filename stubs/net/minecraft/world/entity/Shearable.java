// Stand-in for Minecraft's Shearable (a mob shears can be used on).
package net.minecraft.world.entity;

public interface Shearable {
    boolean readyForShearing();
}
