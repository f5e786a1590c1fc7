// Stand-in for Minecraft's EnderpearlItem (the ender pearl item kind).
package net.minecraft.world.item;

public class EnderpearlItem extends Item {
}
