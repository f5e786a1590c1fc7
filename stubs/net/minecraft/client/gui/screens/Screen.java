// Stand-in for Minecraft's Screen (a menu or overlay that takes the input while open).
package net.minecraft.client.gui.screens;

public class Screen {
}
