// Stand-in for Minecraft's Rect2i (an integer rectangle on the screen).
package net.minecraft.client.renderer;

public class Rect2i {
}
