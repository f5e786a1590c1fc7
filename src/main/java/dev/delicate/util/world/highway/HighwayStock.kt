package dev.delicate.util.world.highway

import dev.delicate.util.player.InventoryManager
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.tags.ItemTags
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.FallingBlock

class HighwayStock(private val cfg: HighwaySettings) {
    private val mc get() = Minecraft.getInstance()

    fun holdsBuildingBlocks(stack: ItemStack): Boolean {
        if (!stack.`is`(ItemTags.SHULKER_BOXES)) return false
        // A shulker without a container component counts as holding nothing.
        val contents = stack.get(DataComponents.CONTAINER) ?: return false
        return contents.nonEmptyItemCopyStream().anyMatch(::isBuildingBlock)
    }

    /**
     * Inventory slot (0..35) holding a shulker with building blocks, or -1.
     */
    fun shulkerSlot(player: LocalPlayer): Int = (0 until MAIN_INVENTORY).firstOrNull {
        holdsBuildingBlocks(player.inventory.getItem(it))
    } ?: -1

    /**
     * Hotbar slot (0..8) holding a shulker with building blocks, or -1.
     */
    fun shulkerHotbarSlot(player: LocalPlayer): Int {
        val inventory = player.inventory
        return (0..LAST_HOTBAR).firstOrNull { holdsBuildingBlocks(inventory.getItem(it)) } ?: -1
    }

    fun countItem(player: LocalPlayer, item: Item): Int {
        val inventory = player.inventory
        var count = 0
        for (slot in 0 until MAIN_INVENTORY) {
            val stack = inventory.getItem(slot)
            if (stack.`is`(item)) count += stack.count
        }
        return count
    }

    /** Any completely empty main-inventory slot. */
    fun hasFreeSlot(player: LocalPlayer): Boolean =
        (0 until MAIN_INVENTORY).any { player.inventory.getItem(it).isEmpty }

    fun canMerge(player: LocalPlayer, stack: ItemStack): Boolean {
        val inventory = player.inventory
        return (0 until MAIN_INVENTORY).any {
            val held = inventory.getItem(it)
            // Merging needs identical components and room left below the stack limit.
            ItemStack.isSameItemSameComponents(held, stack) && held.count < held.maxStackSize
        }
    }

    /**
     * Swap a main-inventory item satisfying [wanted] into the least useful hotbar slot (prefers an empty one).
     * No-op while another container menu is open.
     */
    fun pullIntoHotbar(player: LocalPlayer, wanted: (ItemStack) -> Boolean) {
        // Slot indices assume the player inventory menu layout, so nothing is clicked while
        // another menu is open.
        if (player.containerMenu != player.inventoryMenu) return
        val inventory = player.inventory
        // Menu slots inside the main inventory are the non-hotbar player slots 9..35 verbatim.
        val source = (MAIN_SLOT_START..MAIN_SLOT_END).firstOrNull { wanted(player.inventoryMenu.getSlot(it).item) } ?: return
        // Target order: first an empty slot, then a slot already holding building blocks, else
        // slot 8. Its previous item goes back into source.
        val target = (0..LAST_HOTBAR).firstOrNull { inventory.getItem(it).isEmpty }
            ?: (0..LAST_HOTBAR).firstOrNull { isBuildingBlock(inventory.getItem(it)) }
            ?: LAST_HOTBAR
        if (!InventoryManager.readyToClick(player, InventoryManager.ClickPolicy.PAUSE)) return
        // For SWAP the button argument is a hotbar index 0..8, not a menu slot, so target is
        // passed without the 36 offset used for PICKUP below.
        mc.gameMode?.handleContainerInput(player.inventoryMenu.containerId, source, target, ContainerInput.SWAP, player)
    }

    /**
     * Move one stack of building blocks from the main inventory into an empty hotbar slot.
     * Uses two click-pickups instead of a swap so it can target an empty destination; any leftover on the cursor
     * is put back into the source slot.
     */
    fun pullBlocksIntoHotbar(player: LocalPlayer): Refill {
        // The early returns below leave no clicks sent.
        if (player.containerMenu != player.inventoryMenu) return Refill.NONE
        val menu = player.inventoryMenu
        val interaction = mc.gameMode ?: return Refill.NONE
        // Menu slots inside the main inventory are the same indices verbatim (9..35 in the player slot space).
        val source = (MAIN_SLOT_START until MAIN_INVENTORY).firstOrNull { isBuildingBlock(menu.getSlot(it).item) } ?: -1
        val targetHotbar = (0..LAST_HOTBAR).firstOrNull { player.inventory.getItem(it).isEmpty } ?: -1
        if (source == -1 || targetHotbar == -1) return Refill.NONE
        // WAITING means a move is possible but clicks are paused, so the caller should retry. NONE
        // means there is nothing to move.
        if (!InventoryManager.readyToClick(player, InventoryManager.ClickPolicy.PAUSE)) return Refill.WAITING
        val targetSlot = HOTBAR_SLOT_START + targetHotbar // the player handler maps hotbar 0..8 to menu slots 36..44
        // Two pickups: the first lifts the whole source stack onto the cursor and the second drops
        // it into the empty hotbar slot. If anything is still carried afterwards, a third click on
        // the source returns it so nothing stays on the cursor.
        interaction.handleContainerInput(menu.containerId, source, 0, ContainerInput.PICKUP, player)
        interaction.handleContainerInput(menu.containerId, targetSlot, 0, ContainerInput.PICKUP, player)
        if (!menu.carried.isEmpty) {
            interaction.handleContainerInput(menu.containerId, source, 0, ContainerInput.PICKUP, player)
        }
        return Refill.CLICKED
    }

    enum class Refill { NONE, WAITING, CLICKED }

    fun countBlocks(player: LocalPlayer): Int {
        val inventory = player.inventory
        var count = 0
        // This scans the whole container, not just the 36 main slots, unlike countItem.
        for (slot in 0 until inventory.containerSize) {
            val stack = inventory.getItem(slot)
            if (isBuildingBlock(stack)) count += stack.count
        }
        return count
    }

    /**
     * Preferred building-block hotbar slot: the largest stack, with obsidian strongly favoured when [preferObsidian] is set.
     */
    fun buildingSlot(player: LocalPlayer, preferObsidian: Boolean = cfg.obsidianFirst.value): Int? {
        var bestSlot: Int? = null
        var bestScore = -1
        for (slot in 0..LAST_HOTBAR) {
            val stack = player.inventory.getItem(slot)
            if (!isBuildingBlock(stack)) continue
            // OBSIDIAN_BONUS outweighs any stack count, so any obsidian stack beats any other
            // block. For example, 10 obsidian scores 1010 and 64 stone scores 64. The strict >
            // keeps the lowest slot on ties.
            val score = stack.count + if (preferObsidian && stack.`is`(Blocks.OBSIDIAN.asItem())) OBSIDIAN_BONUS else 0
            if (score > bestScore) {
                bestScore = score
                bestSlot = slot
            }
        }
        return bestSlot
    }

    /** The hotbar slot holding [block]'s item, or -1. */
    fun slotOf(player: LocalPlayer, block: Block): Int {
        for (slot in 0..LAST_HOTBAR) {
            val item = player.inventory.getItem(slot).item
            if (item is BlockItem && item.block == block) return slot
        }
        return -1
    }

    /** The resolved floor material, or null when floors won't be built / no matching block is held. */
    fun wantedFloorBlock(player: LocalPlayer): Block? {
        if (!cfg.buildFloor.value) return null
        // Material 0 resolves only when obsidian is in the hotbar. Material 1 takes the block in
        // the building slot. Any other value gives null, so floorSlot falls back to buildingSlot.
        return when (cfg.floorMaterial.value) {
            0 -> Blocks.OBSIDIAN.takeIf { slotOf(player, it) >= 0 }
            1 -> buildingSlot(player)?.let { (player.inventory.getItem(it).item as? BlockItem)?.block }
            else -> null
        }
    }

    /**
     * Hotbar slot to hold while laying floors: the wanted floor block's slot when it is held, otherwise the regular building slot.
     */
    fun floorSlot(player: LocalPlayer): Int? {
        wantedFloorBlock(player)?.let { block ->
            val slot = slotOf(player, block)
            if (slot >= 0) return slot
        }
        return buildingSlot(player)
    }

    fun isBuildingBlock(stack: ItemStack): Boolean {
        if (stack.isEmpty) return false
        val item = stack.item as? BlockItem ?: return false
        val block = item.block
        // Exclude falling and block-entity blocks.
        if (block is FallingBlock || block is BaseEntityBlock) return false
        // With no level loaded, nothing counts as a building block, so counts and slot lookups
        // come back empty.
        val level = mc.level ?: return false
        // Only blocks whose default collision shape is a full cube qualify. Slabs and partial
        // blocks are rejected.
        return Block.isShapeFullBlock(block.defaultBlockState().getCollisionShape(level, BlockPos.ZERO))
    }

    /**
     * Is [stack] acceptable as a tool now? Silk touch is rejected unless [silkTouchOk]; with tool saving enabled,
     * damageable tools must keep more than the configured percentage of durability.
     */
    fun usableTool(stack: ItemStack, silkTouchOk: Boolean): Boolean {
        if (!silkTouchOk && stack.enchantments.keySet().any { it.`is`(Enchantments.SILK_TOUCH) }) return false
        return cfg.saveTools.value <= 0 || !stack.isDamageableItem ||
            (stack.maxDamage - stack.damageValue) * PERCENT > cfg.saveTools.value * stack.maxDamage
    }

    companion object {
        /** Size of the main inventory the stock operations scan (hotbar included at 0..8). */
        const val MAIN_INVENTORY = 36
        private const val PERCENT = 100
        private const val OBSIDIAN_BONUS = 1000
        private const val LAST_HOTBAR = 8
        /** First/last non-hotbar player-handler slot indices (main inventory occupies 9..35). */
        private const val MAIN_SLOT_START = 9
        private const val MAIN_SLOT_END = 35
        private const val HOTBAR_SLOT_START = 36
    }
}
