// Stand-in for Minecraft's ShulkerBoxBlock (a shulker box placed in the world).
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends BaseEntityBlock {
}
