// Stand-in for Minecraft's Items (the item kinds the project names).
package net.minecraft.world.item;

public final class Items {
    public static final Item ENCHANTED_BOOK = new Item().stacksTo(1);
    public static final Item NETHERITE_INGOT = new Item();
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = new Item();
    public static final Item NETHERITE_SWORD = new Item().stacksTo(1);
    public static final Item NETHERITE_PICKAXE = new Item().stacksTo(1).tool(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE, 9f).tagged(net.minecraft.tags.ItemTags.PICKAXES);
    public static final Item NETHERITE_AXE = new Item().stacksTo(1);
    public static final Item NETHERITE_SHOVEL = new Item().stacksTo(1);
    public static final Item NETHERITE_HOE = new Item().stacksTo(1);
    public static final Item NETHERITE_HELMET = new Item().stacksTo(1);
    public static final Item NETHERITE_LEGGINGS = new Item().stacksTo(1);
    public static final Item NETHERITE_BOOTS = new Item().stacksTo(1);

    private Items() {}

    public static final Item AIR = new Item();
    public static final Item END_CRYSTAL = new Item();
    public static final Item OBSIDIAN = new BlockItem(net.minecraft.world.level.block.Blocks.OBSIDIAN);
    public static final Item CRYING_OBSIDIAN = new BlockItem(net.minecraft.world.level.block.Blocks.CRYING_OBSIDIAN);
    public static final Item NETHERITE_BLOCK = new BlockItem(net.minecraft.world.level.block.Blocks.NETHERITE_BLOCK);
    public static final Item GLOWSTONE = new Item();
    public static final Item RESPAWN_ANCHOR = new Item();
    public static final Item TOTEM_OF_UNDYING = new Item();
    public static final Item FILLED_MAP = new MapItem().stacksTo(1);
    public static final Item CHORUS_FRUIT = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item ENDER_PEARL = new EnderpearlItem();
    public static final Item ENCHANTED_GOLDEN_APPLE = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item EXPERIENCE_BOTTLE = new Item();
    public static final Item WIND_CHARGE = new Item();
    public static final Item SHIELD = new Item().useAnimation(ItemUseAnimation.BLOCK);
    public static final Item GOAT_HORN = new Item();
    public static final Item COBWEB = new Item();
    public static final Item POTION = new Item();
    public static final Item FIREWORK_ROCKET = new Item();
    public static final Item BOW = new BowItem().useAnimation(ItemUseAnimation.BOW).stacksTo(1);
    public static final Item ARROW = new ArrowItem();
    public static final Item TIPPED_ARROW = new ArrowItem();
    public static final Item PISTON = new BlockItem(net.minecraft.world.level.block.Blocks.PISTON);
    public static final Item STICKY_PISTON = new BlockItem(net.minecraft.world.level.block.Blocks.STICKY_PISTON);
    public static final Item REDSTONE_BLOCK = new BlockItem(net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK);
    public static final Item MACE = new MaceItem().stacksTo(1);
    public static final Item TRIDENT = new TridentItem().useAnimation(ItemUseAnimation.SPEAR).stacksTo(1);
    public static final Item SPLASH_POTION = new Item().stacksTo(1);
    public static final Item VINE = new BlockItem(net.minecraft.world.level.block.Blocks.VINE);
    public static final Item LADDER = new BlockItem(net.minecraft.world.level.block.Blocks.LADDER);
    public static final Item OAK_BOAT = new Item().stacksTo(1).tagged(net.minecraft.tags.ItemTags.BOATS);
    public static final Item DIAMOND_SWORD = new Item().stacksTo(1).tagged(net.minecraft.tags.ItemTags.SWORDS);
    public static final Item FLINT_AND_STEEL = new Item().stacksTo(1);
    public static final Item FIRE_CHARGE = new Item();
    public static final Item NAME_TAG = new Item();
    public static final Item WRITABLE_BOOK = new Item().stacksTo(1);
    public static final Item SOUL_SAND = new BlockItem(net.minecraft.world.level.block.Blocks.SOUL_SAND);
    public static final Item SOUL_SOIL = new BlockItem(net.minecraft.world.level.block.Blocks.SOUL_SOIL);
    public static final Item WITHER_SKELETON_SKULL = new BlockItem(net.minecraft.world.level.block.Blocks.WITHER_SKELETON_SKULL);
    public static final Item ENDER_CHEST = new BlockItem(net.minecraft.world.level.block.Blocks.ENDER_CHEST);
    public static final Item RED_BED = new BlockItem(net.minecraft.world.level.block.Blocks.RED_BED).tagged(net.minecraft.tags.ItemTags.BEDS).stacksTo(1);
    public static final Item SKELETON_SKULL = new BlockItem(net.minecraft.world.level.block.Blocks.SKELETON_SKULL);
    public static final Item ZOMBIE_HEAD = new BlockItem(net.minecraft.world.level.block.Blocks.ZOMBIE_HEAD);
    public static final Item CREEPER_HEAD = new BlockItem(net.minecraft.world.level.block.Blocks.CREEPER_HEAD);
    public static final Item PLAYER_HEAD = new BlockItem(net.minecraft.world.level.block.Blocks.PLAYER_HEAD);
    public static final Item PIGLIN_HEAD = new BlockItem(net.minecraft.world.level.block.Blocks.PIGLIN_HEAD);
    public static final Item DRAGON_HEAD = new BlockItem(net.minecraft.world.level.block.Blocks.DRAGON_HEAD);
    public static final Item ANVIL = new BlockItem(net.minecraft.world.level.block.Blocks.ANVIL);
    public static final Item CHIPPED_ANVIL = new BlockItem(net.minecraft.world.level.block.Blocks.CHIPPED_ANVIL);
    public static final Item DAMAGED_ANVIL = new BlockItem(net.minecraft.world.level.block.Blocks.DAMAGED_ANVIL);
    public static final Item OAK_SLAB = new BlockItem(net.minecraft.world.level.block.Blocks.OAK_SLAB);
    public static final Item NETHERRACK = new BlockItem(net.minecraft.world.level.block.Blocks.NETHERRACK);
    public static final Item COBBLESTONE = new BlockItem(net.minecraft.world.level.block.Blocks.COBBLESTONE);
    public static final Item SHULKER_BOX = new BlockItem(net.minecraft.world.level.block.Blocks.SHULKER_BOX).stacksTo(1).tagged(net.minecraft.tags.ItemTags.SHULKER_BOXES);

    public static final Item FISHING_ROD = new FishingRodItem().stacksTo(1);
    public static final Item ELYTRA = new Item().stacksTo(1);
    public static final Item NETHERITE_CHESTPLATE = new Item().stacksTo(1);
    public static final Item DIAMOND_CHESTPLATE = new Item().stacksTo(1);
    public static final Item IRON_CHESTPLATE = new Item().stacksTo(1);
    public static final Item GOLDEN_CHESTPLATE = new Item().stacksTo(1);
    public static final Item CHAINMAIL_CHESTPLATE = new Item().stacksTo(1);
    public static final Item COPPER_CHESTPLATE = new Item().stacksTo(1);
    public static final Item LEATHER_CHESTPLATE = new Item().stacksTo(1);
    public static final Item SHEARS = new Item().stacksTo(1);
    public static final Item WHEAT = new Item();
    public static final Item BONE = new Item();
    public static final Item CARROT = new Item();
    public static final Item POTATO = new Item();
    public static final Item CARVED_PUMPKIN = new Item();
    public static final Item GOLDEN_APPLE = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item ROTTEN_FLESH = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item POISONOUS_POTATO = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item PUFFERFISH = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item SPIDER_EYE = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item CHICKEN = new Item().useAnimation(ItemUseAnimation.EAT);
    public static final Item SNOWBALL = new Item().stacksTo(16);
    public static final Item EGG = new Item().stacksTo(16);
    public static final Item LINGERING_POTION = new Item().stacksTo(1);
    public static final Item EMERALD = new Item();
    public static final Item WATER_BUCKET = new Item().stacksTo(1);
    public static final Item POWDER_SNOW_BUCKET = new Item().stacksTo(1);
    public static final Item BUCKET = new Item().stacksTo(16);
    public static final Item SLIME_BLOCK = new BlockItem(net.minecraft.world.level.block.Blocks.SLIME_BLOCK);
    public static final Item TWISTING_VINES = new Item();
    public static final Item NETHER_WART = new Item();
    public static final Item WHEAT_SEEDS = new Item();
    public static final Item BEETROOT_SEEDS = new Item();
    public static final Item BEETROOT = new Item();
    public static final Item BONE_MEAL = new Item();
    public static final Item SUGAR_CANE = new Item();
    public static final Item SWEET_BERRIES = new Item();
    public static final Item BLAZE_POWDER = new Item();
    public static final Item FERMENTED_SPIDER_EYE = new Item();
    public static final Item GHAST_TEAR = new Item();
    public static final Item GLISTERING_MELON_SLICE = new Item();
    public static final Item GLOWSTONE_DUST = new Item();
    public static final Item GOLDEN_CARROT = new Item();
    public static final Item GUNPOWDER = new Item();
    public static final Item MAGMA_CREAM = new Item();
    public static final Item PHANTOM_MEMBRANE = new Item();
    public static final Item RABBIT_FOOT = new Item();
    public static final Item REDSTONE = new Item();
    public static final Item SUGAR = new Item();
    public static final Item TURTLE_HELMET = new Item();
    public static final Item OAK_LOG = new Item();
    public static final Item OAK_PLANKS = new Item();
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
