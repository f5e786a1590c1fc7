// Stand-in for Minecraft's ItemUseAnimation (how an item is held while in use; NONE for items that aren't used).
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW
}
