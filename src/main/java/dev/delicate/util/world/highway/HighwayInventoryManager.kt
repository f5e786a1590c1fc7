/*
 * Manages the player's inventory for a highway-building routine. It scans the inventory for
 * placeable full blocks, for shulker boxes holding such blocks, and for tools worth keeping, and
 * it moves blocks into the hotbar by sending container clicks on the player's own inventory menu.
 * Placement choice runs from getBlockToPlace through findSlotForPlacement, which falls back to
 * findBestHotbarBlock, and it reads the floor settings from the injected HighwayBuilder.
 * isUsableBlock underlies many of the checks and returns false while no level is loaded.
 */
package dev.delicate.util.world.highway

import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.HotbarSwitcher.PauseMode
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

class HighwayInventoryManager(private val settings: HighwayBuilder) {

    /**
     * The getter reads the client instance again on every access instead of caching it.
     */
    private val minecraft: Minecraft get() = Minecraft.getInstance()

    companion object {
        const val INVENTORY_SIZE = 36

        private const val MAX_PERCENT        = 100
        private const val OBSIDIAN_BONUS     = 1000
        private const val HOTBAR_LAST_INDEX  = 8
        private const val HOTBAR_SIZE        = 9
        private const val MAIN_LAST_INDEX    = 35
        // In the inventory menu, main slots 9–35 share their index with the inventory, but hotbar
        // index i sits at menu slot 36 + i.
        private const val MENU_HOTBAR_OFFSET = 36
    }

    /**
     * NONE means there was nothing to do, WAITING means HotbarSwitcher blocked the action, and
     * CLICKED means clicks were sent.
     */
    enum class ActionResult { NONE, WAITING, CLICKED }

    /** Returns true if [stack] is a shulker box containing at least one usable block. */
    fun shulkerContainsBlock(stack: ItemStack): Boolean {
        if (!stack.`is`(ItemTags.SHULKER_BOXES)) return false

        // A shulker box without a container component counts as holding no usable block.
        return stack.get(DataComponents.CONTAINER)
            ?.nonEmptyItemCopyStream()
            ?.anyMatch { isUsableBlock(it) }
            ?: false
    }

    /** Finds a shulker in the main inventory (slots 0–35) that contains a usable block. */
    fun findUsableBlockSlot(player: LocalPlayer): Int {
        for (i in 0 until INVENTORY_SIZE) {
            if (shulkerContainsBlock(player.inventory.getItem(i))) return i
        }
        return -1
    }

    /** Finds a shulker in the hotbar (slots 0–8) that contains a usable block. */
    fun findHotbarBlockSlot(player: LocalPlayer): Int {
        for (i in 0..HOTBAR_LAST_INDEX) {
            if (shulkerContainsBlock(player.inventory.getItem(i))) return i
        }
        return -1
    }

    /**
     * Sums the stack sizes over slots 0–35 only, so armour and offhand slots are not counted,
     * unlike countUsableBlocks.
     */
    fun countItem(player: LocalPlayer, item: Item): Int {
        var count = 0
        for (i in 0 until INVENTORY_SIZE) {
            val stack = player.inventory.getItem(i)
            if (stack.`is`(item)) count += stack.count
        }
        return count
    }

    /** Returns true if there is at least one free slot in the main inventory (slots 0–35). */
    fun hasEmptyInventorySlot(player: LocalPlayer): Boolean {
        for (i in 0 until INVENTORY_SIZE) {
            if (player.inventory.getItem(i).isEmpty) return true
        }
        return false
    }

    /** Returns true if there is a partially-filled slot that can absorb [stack]. */
    fun hasMergeableSlot(player: LocalPlayer, stack: ItemStack): Boolean {
        for (i in 0 until INVENTORY_SIZE) {
            val item = player.inventory.getItem(i)
            if (ItemStack.isSameItemSameComponents(item, stack) && item.count < item.maxStackSize) {
                return true
            }
        }
        return false
    }

    /** Moves the first main-inventory slot whose item satisfies [predicate] into the best hotbar slot. */
    fun swapMatchingToHotbar(player: LocalPlayer, predicate: (ItemStack) -> Boolean) {
        if (player.containerMenu != player.inventoryMenu) return

        // The match is a menu index from 9 to 35, while the target is a hotbar index from 0 to 8
        // that is sent as the button of a SWAP click.
        val matchSlot = (HOTBAR_SIZE..MAIN_LAST_INDEX).firstOrNull {
            predicate(player.inventoryMenu.getSlot(it).item)
        } ?: return

        val emptySlot = (0..HOTBAR_LAST_INDEX).firstOrNull {
            player.inventory.getItem(it).isEmpty
        }
        // The target is the first empty hotbar slot, otherwise the first hotbar slot holding a
        // usable block (that block is swapped back into matchSlot), otherwise slot 8.
        val targetSlot = emptySlot
            ?: (0..HOTBAR_LAST_INDEX).firstOrNull { isUsableBlock(player.inventory.getItem(it)) }
            ?: HOTBAR_LAST_INDEX

        // The permission check comes after the slot search, so a missing match returns without
        // consulting HotbarSwitcher.
        if (!HotbarSwitcher.canAct(player, PauseMode.PAUSE)) return

        minecraft.gameMode?.handleContainerInput(
            player.inventoryMenu.containerId,
            matchSlot, targetSlot,
            ContainerInput.SWAP,
            player
        )
    }

    /** Moves a usable block from the main inventory into an empty hotbar slot via pickup clicks. */
    fun refillHotbarBlock(player: LocalPlayer): ActionResult {
        if (player.containerMenu != player.inventoryMenu) return ActionResult.NONE

        val menu = player.inventoryMenu
        val mode = minecraft.gameMode ?: return ActionResult.NONE

        var slot = -1
        for (i in HOTBAR_SIZE..MAIN_LAST_INDEX) {
            if (isUsableBlock(menu.getSlot(i).item)) { slot = i; break }
        }
        if (slot == -1) return ActionResult.NONE

        var emptySlot = -1
        for (i in 0 until HOTBAR_SIZE) {
            if (player.inventory.getItem(i).isEmpty) { emptySlot = MENU_HOTBAR_OFFSET + i; break }
        }
        if (emptySlot == -1) return ActionResult.NONE

        if (!HotbarSwitcher.canAct(player, PauseMode.PAUSE)) return ActionResult.WAITING

        // The first click lifts the source stack onto the cursor and the second drops it into the
        // empty hotbar slot, which uses the menu index.
        mode.handleContainerInput(menu.containerId, slot,      0, ContainerInput.PICKUP, player)
        mode.handleContainerInput(menu.containerId, emptySlot, 0, ContainerInput.PICKUP, player)

        // If anything is still on the cursor, a click on the source slot puts it back so the
        // cursor ends up empty.
        if (!menu.carried.isEmpty) {
            mode.handleContainerInput(menu.containerId, slot, 0, ContainerInput.PICKUP, player)
        }

        return ActionResult.CLICKED
    }

    fun countUsableBlocks(player: LocalPlayer): Int {
        var count = 0
        for (i in 0 until player.inventory.containerSize) {
            val stack = player.inventory.getItem(i)
            if (isUsableBlock(stack)) count += stack.count
        }
        return count
    }

    /**
     * The bonus lets obsidian outrank larger stacks. For example, 20 obsidian scores 1020 and
     * beats 64 stone. A strict > keeps the earlier slot on ties, and the initial -1 lets the first
     * usable stack win.
     */
    fun findBestHotbarBlock(player: LocalPlayer, obsidianFirst: Boolean = settings.obsidianFirst.value): Int? {
        var best: Int? = null
        var bestCount = -1
        for (i in 0 until HOTBAR_SIZE) {
            val stack = player.inventory.getItem(i)
            if (!isUsableBlock(stack)) continue
            val bonus = if (obsidianFirst && stack.`is`(Blocks.OBSIDIAN.asItem())) OBSIDIAN_BONUS else 0
            val total = stack.count + bonus
            if (total > bestCount) { bestCount = total; best = i }
        }
        return best
    }

    fun findHotbarSlotOf(player: LocalPlayer, block: Block): Int {
        for (i in 0 until HOTBAR_SIZE) {
            val item = player.inventory.getItem(i).item
            if (item is BlockItem && item.block == block) return i
        }
        return -1
    }

    fun getBlockToPlace(player: LocalPlayer): Block? {
        if (!settings.floor.value) return null
        // A material of 0 asks for obsidian, but only if it is already in the hotbar. A value of 1
        // takes the best hotbar block. Any other value returns null.
        when (settings.floorMaterial.value.toInt()) {
            0 -> {
                val block = Blocks.OBSIDIAN
                return if (findHotbarSlotOf(player, block) >= 0) block else null
            }
            1 -> {
                val slot = findBestHotbarBlock(player) ?: return null
                return (player.inventory.getItem(slot).item as? BlockItem)?.block
            }
        }
        return null
    }

    /**
     * Even when getBlockToPlace returns null, for example when the floor is disabled, the best
     * hotbar block is still returned.
     */
    fun findSlotForPlacement(player: LocalPlayer): Int? {
        val block = getBlockToPlace(player)
        if (block != null) {
            val slot = findHotbarSlotOf(player, block)
            if (slot >= 0) return slot
        }
        return findBestHotbarBlock(player)
    }

    /** Returns true if [stack] is a full-shape, non-tile-entity, non-gravity block. */
    fun isUsableBlock(stack: ItemStack): Boolean {
        if (stack.isEmpty) return false
        val item = stack.item
        if (item !is BlockItem) return false

        val block = item.block
        if (block is FallingBlock) return false
        if (block is BaseEntityBlock) return false

        // The collision shape of the default state is evaluated at BlockPos.ZERO in the current
        // level.
        val level = minecraft.level ?: return false
        return Block.isShapeFullBlock(
            block.defaultBlockState().getCollisionShape(level, BlockPos.ZERO)
        )
    }

    /**
     * Returns true if [stack] is a tool that may be used/kept.
     *
     * @param skipSilkCheck set true to allow silk-touch tools
     */
    fun isUsableTool(stack: ItemStack, skipSilkCheck: Boolean): Boolean {
        // Only the enchantment keys are checked, so a silk-touch tool is rejected regardless of
        // its level unless skipSilkCheck is set.
        if (!skipSilkCheck && stack.enchantments.keySet().any { it.`is`(Enchantments.SILK_TOUCH) }) return false
        if (settings.saveTools.value > 0 && stack.isDamageableItem) {
            // The tool passes while its remaining durability percentage is strictly above
            // saveTools. With saveTools 10 and maxDamage 1561, damage 1400 gives 16100 > 15610 and
            // passes, while damage 1410 gives 15100 and fails. Undamageable items, or a saveTools
            // of 0, always pass.
            return (stack.maxDamage - stack.damageValue) * MAX_PERCENT > settings.saveTools.value * stack.maxDamage
        }
        return true
    }
}
