// Stand-in for Minecraft's WorldData (a saved world's settings; here its name).
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
