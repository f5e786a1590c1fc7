// Stand-in for Minecraft's ArrowItem (arrows a bow shoots).
package net.minecraft.world.item;

public class ArrowItem extends Item {
}
