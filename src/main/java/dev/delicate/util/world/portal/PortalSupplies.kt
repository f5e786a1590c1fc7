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

/** Checks and counts for the blocks a portal is built from. */
object PortalSupplies {
    /**
     * Main inventory slots 0 to 35. Slots 0 to 8 are the hotbar.
     */
    private const val MAIN_SIZE = 36

    fun isObsidian(stack: ItemStack): Boolean = stack.`is`(Items.OBSIDIAN)

    /**
     * Whether this item is a block that can be spent freely.
     *
     * It is true only for full collision cubes, and never for obsidian,
     * crying obsidian, [unsteady] blocks, falling blocks, block-entity
     * blocks, TNT or ice.
     */
    fun isThrowaway(stack: ItemStack): Boolean {
        if (stack.isEmpty) {
            return false
        }
        // Items that do not place a block are never throwaway.
        val block = (stack.item as? BlockItem)?.block ?: return false
        if (block === Blocks.OBSIDIAN || block === Blocks.CRYING_OBSIDIAN || block in unsteady) {
            return false
        }
        if (block is FallingBlock || block is BaseEntityBlock || block is TntBlock || block is IceBlock) {
            return false
        }
        // Without a loaded level the shape cannot be queried, so nothing counts. The default state
        // at origin stands in for any placement.
        val level = Minecraft.getInstance().level ?: return false
        val shape = block.defaultBlockState().getCollisionShape(level, BlockPos.ZERO)
        return Block.isShapeFullBlock(shape)
    }

    /** Whether the stack is one of the common [junk] blocks. */
    fun isJunk(stack: ItemStack): Boolean = (stack.item as? BlockItem)?.block in junk

    /**
     * The hotbar slot holding a wanted stack, or `null` if the hotbar holds
     * none.
     *
     * The selected slot is kept when it matches, and the fullest stack is
     * taken otherwise.
     */
    fun hotbarSlot(player: LocalPlayer, wanted: (ItemStack) -> Boolean): Int? {
        val inventory = player.inventory
        val current = inventory.getItem(inventory.selectedSlot)
        // The selected slot wins even over a fuller stack, so no slot switch is needed.
        if (wanted(current)) {
            return inventory.selectedSlot
        }
        var best: Int? = null
        var bestCount = 0
        for (slot in 0..<9) {
            val stack = inventory.getItem(slot)
            // An empty stack never wins here, because its count of 0 cannot beat 0. Equal counts
            // keep the lower slot.
            if (wanted(stack) && stack.count > bestCount) {
                best = slot
                bestCount = stack.count
            }
        }
        return best
    }

    /**
     * Counts matching main inventory, hotbar included, and the offhand.
     */
    fun count(player: LocalPlayer, wanted: (ItemStack) -> Boolean): Int {
        val inventory = player.inventory
        var total = 0
        for (slot in 0..<MAIN_SIZE) {
            val stack = inventory.getItem(slot)
            if (wanted(stack)) {
                total += stack.count
            }
        }
        // Armour slots are not counted.
        if (wanted(player.getOffhandItem())) {
            total += player.getOffhandItem().count
        }
        return total
    }

    /** Common blocks that are cheap to lose. */
    private val junk: Set<Block> by lazy {
        setOf(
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
            Blocks.SOUL_SOIL
        )
    }

    /** Blocks that never count as throwaway. */
    private val unsteady: Set<Block> by lazy {
        setOf(Blocks.SLIME_BLOCK, Blocks.MAGMA_BLOCK)
    }
}
