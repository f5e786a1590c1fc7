// Stand-in for Minecraft's Items (the item kinds the project names).
package net.minecraft.world.item;

public final class Items {
    private Items() {}

    public static final Item AIR = new Item();
    public static final Item END_CRYSTAL = new Item();
    public static final Item OBSIDIAN = new BlockItem(net.minecraft.world.level.block.Blocks.OBSIDIAN);
    public static final Item GLOWSTONE = new Item();
    public static final Item RESPAWN_ANCHOR = new Item();
    public static final Item TOTEM_OF_UNDYING = new Item();
    public static final Item FILLED_MAP = new MapItem().stacksTo(1);
    public static final Item CHORUS_FRUIT = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item ENDER_PEARL = new Item();
    public static final Item ENCHANTED_GOLDEN_APPLE = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item EXPERIENCE_BOTTLE = new Item();
    public static final Item WIND_CHARGE = new Item();
    public static final Item SHIELD = new Item().useAnimation(ItemUseAnimation.BLOCK);
    public static final Item GOAT_HORN = new Item();
    public static final Item COBWEB = new Item();
    public static final Item POTION = new Item();
    public static final Item FIREWORK_ROCKET = new Item();
    public static final Item BOW = new Item().useAnimation(ItemUseAnimation.BOW).stacksTo(1);
    public static final Item ARROW = new ArrowItem();
    public static final Item FLINT_AND_STEEL = new Item().stacksTo(1);
    public static final Item FIRE_CHARGE = new Item();
    public static final Item NAME_TAG = new Item();
    public static final Item SOUL_SAND = new BlockItem(net.minecraft.world.level.block.Blocks.SOUL_SAND);
    public static final Item SOUL_SOIL = new BlockItem(net.minecraft.world.level.block.Blocks.SOUL_SOIL);
    public static final Item WITHER_SKELETON_SKULL = new BlockItem(net.minecraft.world.level.block.Blocks.WITHER_SKELETON_SKULL);
    public static final Item ENDER_CHEST = new BlockItem(net.minecraft.world.level.block.Blocks.ENDER_CHEST);
    public static final Item NETHERRACK = new BlockItem(net.minecraft.world.level.block.Blocks.NETHERRACK);
    public static final Item COBBLESTONE = new BlockItem(net.minecraft.world.level.block.Blocks.COBBLESTONE);
    public static final Item SHULKER_BOX = new BlockItem(net.minecraft.world.level.block.Blocks.SHULKER_BOX).stacksTo(1).tagged(net.minecraft.tags.ItemTags.SHULKER_BOXES);

    // Each kind is registered under its id, as the game's item registry holds them.
    static {
        for (java.lang.reflect.Field f : Items.class.getFields()) {
            try {
                Item item = (Item) f.get(null);
                net.minecraft.core.registries.BuiltInRegistries.ITEM.register(net.minecraft.resources.Identifier.withDefaultNamespace(item.getId()), item);
            } catch (IllegalAccessException ignored) {
            }
        }
    }
}
