// Stand-in for Minecraft's Difficulty (the game's difficulty setting).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
