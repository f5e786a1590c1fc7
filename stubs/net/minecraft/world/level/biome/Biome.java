// Stand-in for Minecraft's Biome (a biome kind; the level keeps which one covers each column).
package net.minecraft.world.level.biome;

public class Biome {
}
