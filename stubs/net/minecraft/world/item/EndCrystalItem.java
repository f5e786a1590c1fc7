// Stand-in for Minecraft's EndCrystalItem (the end crystal item kind).
package net.minecraft.world.item;

public class EndCrystalItem extends Item {
}
