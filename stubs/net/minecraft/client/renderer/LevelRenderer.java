// Stand-in for Minecraft's LevelRenderer (draws the level; nothing here).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
