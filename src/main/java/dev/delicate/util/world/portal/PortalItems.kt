/*
 * Sorts inventory stacks by the block they hold, and finds or counts matching stacks in the local
 * player's inventory. The predicates isObsidian, isThrowaway and isNaturalBlockItem are meant to
 * be passed into findSlotMatching and countMatching. The two block sets are built lazily on first
 * use. isThrowaway reads the client's current level, so it answers false while no level is loaded.
 */
package dev.delicate.util.world.portal

import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.FallingBlock
import net.minecraft.world.level.block.IceBlock
import net.minecraft.world.level.block.TntBlock

/**
 * Inventory helpers for the blocks used when building a portal.
 */
object PortalItems {
    /**
     * Each set is built once, on first access, and later calls reuse it.
     */
    private val naturalBlocks: Set<Block> by lazy { createNaturalBlocks() }
    private val bouncyBlocks: Set<Block> by lazy { createBouncyBlocks() }

    /** Main inventory plus hotbar. */
    private const val INVENTORY_SIZE = 9 * 4

    fun isObsidian(stack: ItemStack): Boolean {
        return stack.`is`(Items.OBSIDIAN)
    }

    /** Whether the stack holds a plain full-cube block other than obsidian. */
    fun isThrowaway(stack: ItemStack): Boolean {
        if (stack.isEmpty) {
            return false
        }

        // Items that aren't block items are never throwaway.
        val blockItem = stack.getItem() as? BlockItem ?: return false
        val block = blockItem.getBlock()
        if (block == Blocks.OBSIDIAN || block == Blocks.CRYING_OBSIDIAN || block in bouncyBlocks) {
            return false
        }

        // These are class checks, so subclasses of these block types are rejected too.
        if (block is FallingBlock || block is BaseEntityBlock || block is TntBlock || block is IceBlock) {
            return false
        }

        val level = Minecraft.getInstance().level ?: return false
        // The collision shape is measured at BlockPos.ZERO in the current level, so a block counts
        // only if its default state there is a full cube.
        return Block.isShapeFullBlock(block.defaultBlockState().getCollisionShape(level, BlockPos.ZERO))
    }

    fun isNaturalBlockItem(stack: ItemStack): Boolean {
        val blockItem = stack.getItem() as? BlockItem
        val block = blockItem?.getBlock()
        return block != null && block in naturalBlocks
    }

    /** Prefers the selected slot, then the fullest matching hotbar slot; the lower slot breaks ties. */
    fun findSlotMatching(player: LocalPlayer, predicate: (ItemStack) -> Boolean): Int? {
        val inventory = player.inventory
        val selectedStack = inventory.getItem(inventory.getSelectedSlot())
        return when {
            // The selected slot wins whenever it matches, without the count check. For example, 3
            // matching in the selected slot beats 64 in slot 4. If no hotbar slot matches, the
            // result is null, and maxByOrNull keeps the first of equal counts.
            predicate(selectedStack) -> inventory.getSelectedSlot()
            else -> (0 until 9).filter { predicate(inventory.getItem(it)) && inventory.getItem(it).getCount() > 0 }.maxByOrNull { inventory.getItem(it).getCount() }
        }
    }

    fun countMatching(player: LocalPlayer, predicate: (ItemStack) -> Boolean): Int {
        val inventory = player.inventory
        // Slots 0 to 35 cover only the hotbar and main inventory, so armor is never counted and
        // the offhand is added separately.
        var count = (0 until INVENTORY_SIZE)
            .map { inventory.getItem(it) }
            .filter(predicate)
            .sumOf(ItemStack::getCount)
        if (predicate(player.offhandItem)) {
            count += player.offhandItem.getCount()
        }

        return count
    }

    private fun createNaturalBlocks(): Set<Block> {
        return setOf(
            Blocks.NETHERRACK,
            Blocks.COBBLESTONE,
            Blocks.COBBLED_DEEPSLATE,
            Blocks.DIRT,
            Blocks.STONE,
            Blocks.DEEPSLATE,
            Blocks.ANDESITE,
            Blocks.DIORITE,
            Blocks.GRANITE,
            Blocks.TUFF,
            Blocks.BLACKSTONE,
            Blocks.BASALT,
            Blocks.END_STONE,
            Blocks.SOUL_SOIL,
        )
    }

    private fun createBouncyBlocks(): Set<Block> {
        return setOf(
            Blocks.SLIME_BLOCK,
            Blocks.MAGMA_BLOCK,
        )
    }
}
