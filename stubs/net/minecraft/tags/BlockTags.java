// Stand-in for Minecraft's BlockTags (the block tags the project names).
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    /**
     * Keys here hold only the tag id, where Minecraft's TagKey also names the registry it belongs
     * to, here the block registry.
     */
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = new TagKey<>(Identifier.withDefaultNamespace("mineable/pickaxe"));
    public static final TagKey<Block> SLABS = new TagKey<>(Identifier.withDefaultNamespace("slabs"));
    public static final TagKey<Block> BUTTONS = new TagKey<>(Identifier.withDefaultNamespace("buttons"));
    public static final TagKey<Block> PRESSURE_PLATES = new TagKey<>(Identifier.withDefaultNamespace("pressure_plates"));
    public static final TagKey<Block> WOOL_CARPETS = new TagKey<>(Identifier.withDefaultNamespace("wool_carpets"));
    public static final TagKey<Block> ANVIL = new TagKey<>(Identifier.withDefaultNamespace("anvil"));
    public static final TagKey<Block> PORTALS = new TagKey<>(Identifier.withDefaultNamespace("portals"));
    public static final TagKey<Block> CAMPFIRES = new TagKey<>(Identifier.withDefaultNamespace("campfires"));
    public static final TagKey<Block> ICE = new TagKey<>(Identifier.withDefaultNamespace("ice"));
    public static final TagKey<Block> FALL_DAMAGE_RESETTING = new TagKey<>(Identifier.withDefaultNamespace("fall_damage_resetting"));
    public static final TagKey<Block> IRON_ORES = new TagKey<>(Identifier.withDefaultNamespace("iron_ores"));
    public static final TagKey<Block> COPPER_ORES = new TagKey<>(Identifier.withDefaultNamespace("copper_ores"));
    public static final TagKey<Block> GOLD_ORES = new TagKey<>(Identifier.withDefaultNamespace("gold_ores"));
    public static final TagKey<Block> CLIMBABLE = new TagKey<>(Identifier.withDefaultNamespace("climbable"));
    public static final TagKey<Block> FIRE = new TagKey<>(Identifier.withDefaultNamespace("fire"));
    public static final TagKey<Block> WITHER_SUMMON_BASE_BLOCKS = new TagKey<>(Identifier.withDefaultNamespace("wither_summon_base_blocks"));
}
