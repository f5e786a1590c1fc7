// Stand-in for Minecraft's Blocks (the block kinds the project names, with blast resistance and collision shape).
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = new Block(0.0f, Shapes.empty());
    public static final Block COBWEB = new Block(4.0f, Shapes.empty()).strength(4.0f);
    public static final Block FIRE = new Block(0.0f, Shapes.empty()).tagged(net.minecraft.tags.BlockTags.FIRE);
    public static final Block SOUL_FIRE = new Block(0.0f, Shapes.empty()).tagged(net.minecraft.tags.BlockTags.FIRE);
    public static final Block NETHER_PORTAL = new Block(-1.0f, Shapes.empty()).strength(-1.0f);
    public static final Block OBSIDIAN = new Block(1200.0f, Shapes.block()).strength(50.0f).requiresCorrectToolForDrops();
    public static final Block CRYING_OBSIDIAN = new Block(1200.0f, Shapes.block()).strength(50.0f).requiresCorrectToolForDrops();
    public static final Block BEDROCK = new Block(3600000.0f, Shapes.block()).strength(-1.0f);
    public static final Block RESPAWN_ANCHOR = new Block(1200.0f, Shapes.block()).strength(50.0f).requiresCorrectToolForDrops();
    public static final Block NETHERITE_BLOCK = new Block(1200.0f, Shapes.block()).strength(50.0f).requiresCorrectToolForDrops();
    public static final Block ANCIENT_DEBRIS = new Block(1200.0f, Shapes.block()).strength(30.0f).requiresCorrectToolForDrops();
    public static final Block REINFORCED_DEEPSLATE = new Block(1200.0f, Shapes.block()).strength(55.0f).requiresCorrectToolForDrops();
    public static final Block ENDER_CHEST = new Block(600.0f, Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 14 / 16.0, 15 / 16.0)).strength(22.5f).requiresCorrectToolForDrops();

    // Blocks Search looks for or beside, registered under their ids so a block filter finds them.
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block());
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

    private static Block register(String id, Block block) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.register(net.minecraft.resources.Identifier.withDefaultNamespace(id), block);
    }
}
