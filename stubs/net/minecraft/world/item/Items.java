// Stand-in for Minecraft's Items (the item kinds the project names).
package net.minecraft.world.item;

public final class Items {
    private Items() {}

    public static final Item AIR = new Item();
    public static final Item END_CRYSTAL = new Item();
    public static final Item OBSIDIAN = new Item();
    public static final Item GLOWSTONE = new Item();
    public static final Item RESPAWN_ANCHOR = new Item();
    public static final Item TOTEM_OF_UNDYING = new Item();
    public static final Item CHORUS_FRUIT = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item ENDER_PEARL = new Item();
    public static final Item ENCHANTED_GOLDEN_APPLE = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item EXPERIENCE_BOTTLE = new Item();
    public static final Item WIND_CHARGE = new Item();
    public static final Item SHIELD = new Item().useAnimation(ItemUseAnimation.BLOCK);
    public static final Item GOAT_HORN = new Item();
    public static final Item COBWEB = new Item();
}
