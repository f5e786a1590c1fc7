// Stand-in for Minecraft's FireworkRocketItem (the firework rocket item kind).
package net.minecraft.world.item;

public class FireworkRocketItem extends Item {
}
