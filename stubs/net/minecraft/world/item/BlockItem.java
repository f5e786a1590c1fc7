// Stand-in for Minecraft's BlockItem (an item that places a block).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    static final java.util.Map<Block, Item> BY_BLOCK = new java.util.HashMap<>();

    private final Block block;

    public BlockItem(Block block) {
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    /** The item that places [block], or AIR when none does. */
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    /** Places the block: the stand-in's context carries no position, so the level is left to the caller. */
    public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext context) {
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
