// Stand-in for Minecraft's BlockTags (the block tags the project names).
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> ANVIL = new TagKey<>(Identifier.withDefaultNamespace("anvil"));
    public static final TagKey<Block> PORTALS = new TagKey<>(Identifier.withDefaultNamespace("portals"));
    public static final TagKey<Block> CAMPFIRES = new TagKey<>(Identifier.withDefaultNamespace("campfires"));
    public static final TagKey<Block> CLIMBABLE = new TagKey<>(Identifier.withDefaultNamespace("climbable"));
    public static final TagKey<Block> FIRE = new TagKey<>(Identifier.withDefaultNamespace("fire"));
    public static final TagKey<Block> WITHER_SUMMON_BASE_BLOCKS = new TagKey<>(Identifier.withDefaultNamespace("wither_summon_base_blocks"));
}
