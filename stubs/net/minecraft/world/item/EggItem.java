// Stand-in for Minecraft's EggItem (an egg, thrown on use).
package net.minecraft.world.item;

public class EggItem extends Item {
}
