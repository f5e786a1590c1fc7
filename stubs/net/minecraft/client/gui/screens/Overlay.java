// Stand-in for Minecraft's Overlay: what lies over every screen, such as the loading screen at startup.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
