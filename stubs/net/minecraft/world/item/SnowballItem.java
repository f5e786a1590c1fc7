// Stand-in for Minecraft's SnowballItem (a snowball, thrown on use).
package net.minecraft.world.item;

public class SnowballItem extends Item {
}
