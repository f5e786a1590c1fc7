// Stand-in for Minecraft's Blocks (the block kinds the project names, with blast resistance and collision shape).
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

/**
 * Creates each block kind as a constant when the class loads; most go through register, which adds
 * them to the block registry under a default-namespace id, but COBWEB through ENDER_CHEST are
 * never registered, unlike Minecraft, where every block is.
 */
public final class Blocks {
    private Blocks() {}

    /**
     * Registered first, so Block.getId gives air 0 as Minecraft does, but every later id follows
     * this file's order with one state per block, not Minecraft's numbering.
     */
    public static final Block AIR = register("air", new Block(0.0f, Shapes.empty()));
    public static final Block WATER = register("water", new Block(100.0f, Shapes.empty()).strength(100.0f));
    public static final Block LAVA = register("lava", new Block(100.0f, Shapes.empty()).strength(100.0f));
    public static final Block COBWEB = new Block(4.0f, Shapes.empty()).strength(4.0f);
    public static final Block FIRE = new Block(0.0f, Shapes.empty()).tagged(net.minecraft.tags.BlockTags.FIRE);
    public static final Block SOUL_FIRE = new Block(0.0f, Shapes.empty()).tagged(net.minecraft.tags.BlockTags.FIRE);
    public static final Block NETHER_PORTAL = new Block(-1.0f, Shapes.empty()).strength(-1.0f).tagged(net.minecraft.tags.BlockTags.PORTALS);
    public static final Block OBSIDIAN = new Block(1200.0f, Shapes.block()).strength(50.0f).requiresCorrectToolForDrops();
    public static final Block CRYING_OBSIDIAN = new Block(1200.0f, Shapes.block()).strength(50.0f).requiresCorrectToolForDrops();
    public static final Block BEDROCK = new Block(3600000.0f, Shapes.block()).strength(-1.0f);
    public static final Block RESPAWN_ANCHOR = new Block(1200.0f, Shapes.block()).strength(50.0f).requiresCorrectToolForDrops();
    public static final Block NETHERITE_BLOCK = new Block(1200.0f, Shapes.block()).strength(50.0f).requiresCorrectToolForDrops();
    public static final Block ANCIENT_DEBRIS = new Block(1200.0f, Shapes.block()).strength(30.0f).requiresCorrectToolForDrops();
    public static final Block REINFORCED_DEEPSLATE = new Block(1200.0f, Shapes.block()).strength(55.0f).requiresCorrectToolForDrops();
    public static final Block ENDER_CHEST = new EnderChestBlock(600.0f, Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 14 / 16.0, 15 / 16.0)).strength(22.5f).requiresCorrectToolForDrops();

    // Blocks Search looks for or beside, registered under their ids so a block filter finds them.
    public static final Block CHEST = register("chest", new ChestBlock());
    /**
     * From the chest above down to the sea lantern, each block uses the no-argument Block: blast
     * resistance 0, destroy time 0, a full-cube collision shape and no tags, unlike Minecraft,
     * where a chest takes 2.5 to dig and a nether brick fence collides as a thin post.
     */
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block());
    public static final Block NOTE_BLOCK = register("note_block", new Block());
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block());
    public static final Block NETHER_BRICKS = register("nether_bricks", new Block());
    public static final Block BLACKSTONE = register("blackstone", new Block());
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block());
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block());
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", new Block());
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", new Block());
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", new Block());
    public static final Block BASALT = register("basalt", new Block());
    public static final Block PURPUR_BLOCK = register("purpur_block", new Block());
    public static final Block PURPUR_PILLAR = register("purpur_pillar", new Block());
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", new Block());
    public static final Block TUFF_BRICKS = register("tuff_bricks", new Block());
    public static final Block CHISELED_TUFF_BRICKS = register("chiseled_tuff_bricks", new Block());
    public static final Block POLISHED_TUFF = register("polished_tuff", new Block());
    public static final Block CHISELED_TUFF = register("chiseled_tuff", new Block());
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block());
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", new Block());
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block());
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", new Block());
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block());
    public static final Block SCULK = register("sculk", new Block());
    public static final Block SPAWNER = register("spawner", new Block());
    public static final Block NETHER_BRICK_FENCE = register("nether_brick_fence", new Block());
    public static final Block TRIAL_SPAWNER = register("trial_spawner", new Block());
    public static final Block VAULT = register("vault", new Block());
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block());
    public static final Block SEA_LANTERN = register("sea_lantern", new Block());

    // Wither summoning blocks, portal filler blocks and the bouncy blocks a portal builder avoids.
    public static final Block SOUL_SAND = register("soul_sand", new Block(0.5f, Shapes.box(0, 0, 0, 1, 14 / 16.0, 1)).strength(0.5f).tagged(net.minecraft.tags.BlockTags.WITHER_SUMMON_BASE_BLOCKS));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(0.5f, Shapes.block()).strength(0.5f).tagged(net.minecraft.tags.BlockTags.WITHER_SUMMON_BASE_BLOCKS));
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Block(1.0f, Shapes.box(4 / 16.0, 0, 4 / 16.0, 12 / 16.0, 8 / 16.0, 12 / 16.0)).strength(1.0f));
    public static final Block WITHER_SKELETON_WALL_SKULL = register("wither_skeleton_wall_skull", new Block(1.0f, Shapes.box(4 / 16.0, 4 / 16.0, 8 / 16.0, 12 / 16.0, 12 / 16.0, 1)).strength(1.0f));
    public static final Block NETHERRACK = register("netherrack", new Block(0.4f, Shapes.block()).strength(0.4f));
    public static final Block COBBLESTONE = register("cobblestone", new Block(6.0f, Shapes.block()).strength(2.0f));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(6.0f, Shapes.block()).strength(3.5f));
    public static final Block DIRT = register("dirt", new Block(0.5f, Shapes.block()).strength(0.5f));
    /**
     * Only stone and coal ore carry MINEABLE_WITH_PICKAXE here; in Minecraft cobblestone,
     * deepslate, the other ores and many more are in that tag too.
     */
    public static final Block STONE = register("stone", new Block(6.0f, Shapes.block()).strength(1.5f).tagged(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE));
    public static final Block DEEPSLATE = register("deepslate", new Block(6.0f, Shapes.block()).strength(3.0f));
    public static final Block ANDESITE = register("andesite", new Block(6.0f, Shapes.block()).strength(1.5f));
    public static final Block DIORITE = register("diorite", new Block(6.0f, Shapes.block()).strength(1.5f));
    public static final Block GRANITE = register("granite", new Block(6.0f, Shapes.block()).strength(1.5f));
    public static final Block TUFF = register("tuff", new Block(6.0f, Shapes.block()).strength(1.5f));
    public static final Block END_STONE = register("end_stone", new Block(9.0f, Shapes.block()).strength(3.0f));
    public static final Block SLIME_BLOCK = register("slime_block", new SlimeBlock());
    public static final Block BUBBLE_COLUMN = register("bubble_column", new Block(100.0f, Shapes.empty()));
    /**
     * A plain Block, not SweetBerryBushBlock, so it has no AGE and fails instanceof checks that
     * Minecraft's bush passes; the same holds for POWDER_SNOW (not PowderSnowBlock) and ICE (not
     * IceBlock).
     */
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(0.0f, Shapes.empty()));
    public static final Block CACTUS = register("cactus", new Block(0.4f, Shapes.block()).strength(0.4f));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(0.6f, Shapes.block()).strength(0.6f));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(0.2f, Shapes.block()).strength(0.2f));
    public static final Block OAK_SLAB = register("oak_slab", new Block(3.0f, Shapes.box(0, 0, 0, 1, 0.5, 1)).strength(2.0f).tagged(net.minecraft.tags.BlockTags.SLABS));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(0.25f, Shapes.empty()).strength(0.25f));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(0.0f, Shapes.empty()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(0.5f, Shapes.block()).strength(0.5f));
    /**
     * Undyed, with blast resistance 0 from the no-argument Block constructor; Minecraft's shulker
     * box has 2.0.
     */
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock());

    public static final Block ICE = register("ice", new Block(0.5f, Shapes.block()).strength(0.5f).friction(0.98f).tagged(net.minecraft.tags.BlockTags.ICE));
    public static final Block PACKED_ICE = register("packed_ice", new Block(0.5f, Shapes.block()).strength(0.5f).friction(0.98f).tagged(net.minecraft.tags.BlockTags.ICE));
    public static final Block BLUE_ICE = register("blue_ice", new Block(2.8f, Shapes.block()).strength(2.8f).friction(0.989f).tagged(net.minecraft.tags.BlockTags.ICE));
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(0.5f, Shapes.block()).strength(0.5f).friction(0.98f).tagged(net.minecraft.tags.BlockTags.ICE));

    // Climbable linings: a ladder (thin box against its wall) and a vine (no collision).
    public static final Block LADDER = register("ladder", new Block(0.4f, Shapes.box(0, 0, 13 / 16.0, 1, 1, 1)).strength(0.4f).tagged(net.minecraft.tags.BlockTags.CLIMBABLE));
    public static final Block VINE = register("vine", new Block(0.2f, Shapes.empty()).strength(0.2f).tagged(net.minecraft.tags.BlockTags.CLIMBABLE));
    /**
     * AnvilBlock uses Block's no-argument constructor, so the anvils have blast resistance 0 and
     * destroy time 0, while Minecraft's have 1200 and 5.
     */
    public static final Block ANVIL = register("anvil", new AnvilBlock());
    public static final Block RED_BED = register("red_bed", new BedBlock());
    public static final Block SKELETON_SKULL = register("skeleton_skull", new Block(1.0f, Shapes.box(4 / 16.0, 0, 4 / 16.0, 12 / 16.0, 8 / 16.0, 12 / 16.0)).strength(1.0f));
    public static final Block ZOMBIE_HEAD = register("zombie_head", new Block(1.0f, Shapes.box(4 / 16.0, 0, 4 / 16.0, 12 / 16.0, 8 / 16.0, 12 / 16.0)).strength(1.0f));
    public static final Block CREEPER_HEAD = register("creeper_head", new Block(1.0f, Shapes.box(4 / 16.0, 0, 4 / 16.0, 12 / 16.0, 8 / 16.0, 12 / 16.0)).strength(1.0f));
    public static final Block PLAYER_HEAD = register("player_head", new Block(1.0f, Shapes.box(4 / 16.0, 0, 4 / 16.0, 12 / 16.0, 8 / 16.0, 12 / 16.0)).strength(1.0f));
    public static final Block PIGLIN_HEAD = register("piglin_head", new Block(1.0f, Shapes.box(4 / 16.0, 0, 4 / 16.0, 12 / 16.0, 8 / 16.0, 12 / 16.0)).strength(1.0f));
    public static final Block DRAGON_HEAD = register("dragon_head", new Block(1.0f, Shapes.box(4 / 16.0, 0, 4 / 16.0, 12 / 16.0, 8 / 16.0, 12 / 16.0)).strength(1.0f));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new AnvilBlock());
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", new AnvilBlock());
    public static final Block COAL_ORE = register("coal_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops().tagged(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE));
    /**
     * The deepslate ores copy the stone ores' 3.0 here; Minecraft's take 4.5 to dig.
     */
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops());
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops());
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops());
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops());
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops());
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(3.0f, Shapes.block()).strength(3.0f).requiresCorrectToolForDrops());

    public static final Block PISTON = register("piston", new net.minecraft.world.level.block.piston.PistonBaseBlock());
    public static final Block STICKY_PISTON = register("sticky_piston", new net.minecraft.world.level.block.piston.PistonBaseBlock());
    public static final Block PISTON_HEAD = register("piston_head", new Block(1.5f, Shapes.block()).strength(1.5f));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(-1.0f, Shapes.empty()).strength(-1.0f));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(6.0f, Shapes.block()).strength(5.0f).requiresCorrectToolForDrops());

    public static final Block WHEAT = register("wheat", new CropBlock());
    public static final Block CARROTS = register("carrots", new CropBlock());
    public static final Block POTATOES = register("potatoes", new CropBlock());
    public static final Block BEETROOTS = register("beetroots", new BeetrootBlock());
    public static final Block NETHER_WART = register("nether_wart", new NetherWartBlock());
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(0.0f, Shapes.empty()));
    public static final Block MELON = register("melon", new Block(1.0f, Shapes.block()).strength(1.0f));
    public static final Block PUMPKIN = register("pumpkin", new Block(1.0f, Shapes.block()).strength(1.0f));
    public static final Block FARMLAND = register("farmland", new Block(0.6f, Shapes.box(0, 0, 0, 1, 15 / 16.0, 1)).strength(0.6f));
    public static final Block MELON_STEM = register("melon_stem", new StemBlock());
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", new StemBlock());
    public static final Block ATTACHED_MELON_STEM = register("attached_melon_stem", new AttachedStemBlock());
    public static final Block ATTACHED_PUMPKIN_STEM = register("attached_pumpkin_stem", new AttachedStemBlock());

    private static Block register(String id, Block block) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.register(net.minecraft.resources.Identifier.withDefaultNamespace(id), block);
    }
}
