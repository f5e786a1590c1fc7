// Stand-in for Minecraft's CrossbowItem (a crossbow, loaded with charged projectiles).
package net.minecraft.world.item;

public class CrossbowItem extends Item {
}
