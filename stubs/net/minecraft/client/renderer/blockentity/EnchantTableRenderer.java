// Stand-in for Minecraft's EnchantTableRenderer (draws the book above an enchanting table): draws nothing.
package net.minecraft.client.renderer.blockentity;

public class EnchantTableRenderer {
}
