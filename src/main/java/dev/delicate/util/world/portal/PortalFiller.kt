/*
 * Picks the hotbar or offhand slot that portal building should use next for obsidian, throwaway
 * filler blocks and an igniter. It can also move a matching stack from the main inventory into the
 * hotbar. Every lookup reads the shared PortalState through the handler, whose lastUseTick sets a
 * cooldown. During the cooldown, the offhand fallback and the refill moves are skipped. When a
 * method starts a move or can find nothing, it returns null and logs a hint, so the caller is
 * expected to ask again on a later tick.
 */
package dev.delicate.util.world.portal

import dev.delicate.util.player.HotbarSwitcher
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks

class PortalFiller (private val settings: PortalFrameModule, private val logger: PortalHandler) {
    private val minecraft: Minecraft
        get() = Minecraft.getInstance()

    private val state: PortalState
        get() = logger.status

    /**
     * The cooldown lasts while tickCount has not passed lastUseTick. With lastUseTick at 100,
     * ticks up to 100 report active and tick 101 does not.
     */
    fun isCooldownActive(player: LocalPlayer): Boolean {
        return player.tickCount <= state.lastUseTick
    }

    /**
     * Searches with PortalItems first. The offhand is tried only outside the cooldown, so a
     * cooldown hides an offhand-only match.
     */
    private fun findMatchingSlot(player: LocalPlayer, predicate: (ItemStack) -> Boolean): Int? {
        PortalItems.findSlotMatching(player, predicate)?.let { return it }
        if (isCooldownActive(player)) {
            return null
        }
        val offhand = player.offhandItem
        if (predicate(offhand)) {
            return OFFHAND_SLOT
        }
        return null
    }

    /**
     * A null result here means one of three things: a cooldown, no obsidian at all (warned with
     * the remaining target count), or a refill started. In the last case the moved stack is only
     * seen on a later call.
     */
    fun findObsidianSlot(player: LocalPlayer): Int? {
        findMatchingSlot(player, PortalItems::isObsidian)?.let { return it }
        if (isCooldownActive(player)) {
            return null
        }
        val count = PortalItems.countMatching(player, PortalItems::isObsidian)
        if (count == 0) {
            logger.logWarning("Out of obsidian with ${state.obsidianTargets.size} ${if (state.obsidianTargets.size == 1) "block" else "blocks"} to go.")
            return null
        }
        moveToHotbar(player, PortalItems::isObsidian, "obsidian")
        return null
    }

    fun findThrowawaySlot(level: Level, player: LocalPlayer): Int? {
        if (isCooldownActive(player)) {
            return null
        }
        val inventory = player.inventory
        // Strict greater-than means that on equal scores the lower hotbar slot wins.
        var bestSlot = -1
        var bestScore = Int.MIN_VALUE
        for (slot in 0 until HOTBAR_SIZE) {
            val stack = inventory.getItem(slot)
            if (!PortalItems.isThrowaway(stack)) {
                continue
            }
            // The bonus outweighs any stack size. For example, 64 blocks the natural-block check
            // rejects score 64, while 3 blocks it accepts score 10003 and are chosen.
            val score = stack.count + if (PortalItems.isNaturalBlockItem(stack)) FIRE_ITEM_BONUS else 0
            if (score > bestScore) {
                bestScore = score
                bestSlot = slot
            }
        }
        if (bestSlot >= 0) {
            return bestSlot
        }
        val offhand = player.offhandItem
        if (PortalItems.isThrowaway(offhand)) {
            return OFFHAND_SLOT
        }
        if (PortalItems.countMatching(player, PortalItems::isThrowaway) > 0) {
            moveToHotbar(player, PortalItems::isThrowaway, "throwaway blocks")
            return null
        }
        // Obsidian may stand in for filler only if enough is left for the frame. For example, with
        // 10 frame blocks of which 4 are already obsidian, 6 are still needed, and holding 7
        // passes. With no shape, any obsidian passes.
        val nonObsidian = state.shape?.frameBlocks?.count { !level.getBlockState(it).`is`(Blocks.OBSIDIAN) } ?: 0
        val hasObsidian = player.hasInfiniteMaterials() || PortalItems.countMatching(player, PortalItems::isObsidian) > nonObsidian
        if (hasObsidian) {
            findMatchingSlot(player, PortalItems::isObsidian)?.let { return it }
        }
        logger.logInfo("It needs a few throwaway blocks, like netherrack or cobblestone.")
        return null
    }

    /**
     * The setting names restrict the item type, and any other setting tries flint and steel before
     * fire charges. Unlike the other lookups, this one ignores the cooldown.
     */
    fun findIgniterSlot(player: LocalPlayer): Int? {
        if (settings.igniter.selected != "Fire Charge") {
            PortalItems.findSlotMatching(player) { it.`is`(Items.FLINT_AND_STEEL) }?.let { return it }
        }
        if (settings.igniter.selected != "Flint and Steel") {
            PortalItems.findSlotMatching(player) { it.`is`(Items.FIRE_CHARGE) }?.let { return it }
        }
        val offhand = player.offhandItem
        if (isIgniter(offhand)) {
            return OFFHAND_SLOT
        }
        return null
    }

    /**
     * Makes at most one swap per call, and only when the Refill Hotbar setting is on.
     */
    fun moveToHotbar(player: LocalPlayer, predicate: (ItemStack) -> Boolean, label: String) {
        if (!settings.refillHotbar.value) {
            logger.logInfo("Put $label in your hotbar, or turn on Refill Hotbar.")
            return
        }
        val controller = minecraft.gameMode ?: return
        val menu = player.inventoryMenu
        var sourceSlot = -1
        // In the player's inventory menu, slots 9 to 35 are the main inventory rows. The first
        // match in that range is taken.
        for (slot in HOTBAR_SIZE..MAIN_INVENTORY_LAST_SLOT) {
            val item = menu.getSlot(slot).item
            if (predicate(item)) {
                sourceSlot = slot
                break
            }
        }
        if (sourceSlot == -1) {
            logger.logInfo("Put $label in your hotbar.")
            return
        }
        val targetSlot = findFreeHotbarSlot(player)
        if (targetSlot == -1) {
            logger.logInfo("Free a hotbar slot for $label.")
            return
        }
        logger.logInfo("Moving $label to your hotbar.")
        // The "moving" message is logged before this check, so it still appears when
        // HotbarSwitcher holds the swap back.
        if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.fromLabel(settings.moving.selected))) {
            return
        }
        // The SWAP input passes the hotbar index as its button, exchanging the source slot with
        // that hotbar slot. Whatever occupied the hotbar slot ends up in the source slot.
        controller.handleContainerInput(menu.containerId, sourceSlot, targetSlot, ContainerInput.SWAP, player)
    }

    private fun findFreeHotbarSlot(player: LocalPlayer): Int {
        val inventory = player.inventory
        for (slot in 0 until HOTBAR_SIZE) {
            if (inventory.getItem(slot).isEmpty) {
                return slot
            }
        }
        // No empty slot exists, so one gets overwritten, scanning from the right. The selected
        // slot and anything holding obsidian, an igniter, throwaway blocks or a tool are kept. If
        // all nine are kept, -1 is returned.
        for (slot in 8 downTo 0) {
            if (slot == inventory.selectedSlot) {
                continue
            }
            val stack = inventory.getItem(slot)
            if (PortalItems.isObsidian(stack) || isIgniter(stack) || PortalItems.isThrowaway(stack) || stack.has(DataComponents.TOOL)) {
                continue
            }
            return slot
        }
        return -1
    }

    fun isIgniter(stack: ItemStack): Boolean {
        return when (settings.igniter.selected) {
            "Flint and Steel" -> stack.`is`(Items.FLINT_AND_STEEL)
            "Fire Charge" -> stack.`is`(Items.FIRE_CHARGE)
            else -> stack.`is`(Items.FLINT_AND_STEEL) || stack.`is`(Items.FIRE_CHARGE)
        }
    }

    companion object {
        /**
         * This is the inventory index of the offhand, returned in place of a hotbar index.
         */
        const val OFFHAND_SLOT: Int = 40
        private const val FIRE_ITEM_BONUS = 10_000
        private const val HOTBAR_SIZE = 9
        private const val MAIN_INVENTORY_LAST_SLOT = 35
    }
}
