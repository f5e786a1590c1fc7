// Stand-in for Minecraft's ExperienceBottleItem (a bottle o' enchanting, thrown on use).
package net.minecraft.world.item;

public class ExperienceBottleItem extends Item {
}
