// Stand-in for Minecraft's ThrowablePotionItem (a splash or lingering potion, thrown on use).
package net.minecraft.world.item;

public class ThrowablePotionItem extends Item {
}
