// Stand-in for Minecraft's TridentItem (the trident, charged by holding use).
package net.minecraft.world.item;

public class TridentItem extends Item {
}
