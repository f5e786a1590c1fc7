// Stand-in for Minecraft's ScreenEffectRenderer (fire, water, in-block and totem overlays on screen): draws nothing.
package net.minecraft.client.renderer;

public class ScreenEffectRenderer {
}
