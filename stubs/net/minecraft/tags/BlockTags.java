// Stand-in for Minecraft's BlockTags (the block tags the project names).
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> ANVIL = new TagKey<>(Identifier.withDefaultNamespace("anvil"));
    public static final TagKey<Block> FIRE = new TagKey<>(Identifier.withDefaultNamespace("fire"));
}
