/*
 * Chooses the next click that moves an item between an open container's top slots and the player's
 * inventory, following an optional KitLayout. findMoveTarget first places any stack already on the
 * cursor. It then walks the hotbar, offhand and armor slots, using predicateFor to decide what
 * each slot accepts. Last, it tries layout rules for main-inventory slots whose item is not yet
 * held anywhere. buildPredicates gathers the same acceptance tests without choosing a click.
 */
package dev.delicate.kit

import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.inventory.Slot
import net.minecraft.world.item.ItemStack

class QuickMoveHelper(private val settings: KitLayout?) {
    private companion object {
        // Hotbar first, then the offhand (inventory slot 40), then the armor slots
        val slotOrder = ((KitLayout.HOTBAR_RANGE + 40) + KitLayout.ARMOR_RANGE)
    }

    fun findMoveTarget(
        player: LocalPlayer,
        menu: AbstractContainerMenu,
        topSlotCount: Int,
        inputMatchPredicate: (ItemStack) -> Boolean = { true },
    ): ClickAction? {
        val inventory = player.inventory
        val topSlots = menu.slots.subList(0, topSlotCount)
        val carried = menu.carried
        // A stack on the cursor has to be placed before anything else is picked up, so this case
        // takes over the whole search.
        if (!carried.isEmpty) {
            return findTargetForStack(inventory, menu, topSlots, carried)
        }

        for (targetSlot in slotOrder) {
            val existing = inventory.getItem(targetSlot)
            val predicate = predicateFor(targetSlot, existing) ?: continue

            // The offhand is filled by a SWAP with button 40, and only with a larger stack. For
            // example, an offhand holding 3 items swaps only with a top-slot stack of 4 or more.
            if (targetSlot == 40) {
                val input = topSlots.firstOrNull { slot ->
                    val stack = slot.item
                    inputMatchPredicate(stack) && predicate(stack) && stack.count > existing.count
                } ?: continue
                return ClickAction(input.index, 40, ContainerInput.SWAP)
            }

            // Targets that the menu does not expose as a slot of the player's inventory are
            // skipped.
            findSlotByIndex(menu, inventory, targetSlot) ?: continue
            val input = topSlots.firstOrNull { slot ->
                inputMatchPredicate(slot.item) && predicate(slot.item)
            } ?: continue

            // An empty hotbar slot is filled directly by a number-key swap. Otherwise the input is
            // picked up onto the cursor, and the next call places it through findTargetForStack.
            if (existing.isEmpty && targetSlot in KitLayout.HOTBAR_RANGE) {
                return ClickAction(input.index, targetSlot, ContainerInput.SWAP)
            } else {
                return ClickAction(input.index, 0, ContainerInput.PICKUP)
            }
        }

        // Rule-based moves need a free hotbar or main-inventory slot before any rule is tried.
        findEmptySlot(inventory, menu) ?: return null
        for (rule in applicableRules(inventory)) {
            val input = topSlots.firstOrNull { slot ->
                inputMatchPredicate(slot.item) && rule.matches(slot.item)
            }
            if (input != null) {
                return ClickAction(input.index, 0, ContainerInput.PICKUP)
            }
        }

        return null
    }

    fun buildPredicates(inventory: Inventory): List<(ItemStack) -> Boolean> {
        val predicates = mutableListOf<(ItemStack) -> Boolean>()

        for (targetSlot in slotOrder) {
            val existing = inventory.getItem(targetSlot)
            predicateFor(targetSlot, existing)?.let { predicates.add(it) }
        }

        for (rule in applicableRules(inventory)) {
            predicates.add { stack -> rule.matches(stack) }
        }

        return predicates
    }

    private fun findTargetForStack(
        inventory: Inventory,
        menu: AbstractContainerMenu,
        slots: List<Slot>,
        carried: ItemStack,
    ): ClickAction? {
        for (targetSlot in slotOrder) {
            // The offhand has no PICKUP target here, since this path only clicks menu slots.
            if (targetSlot == 40) continue
            val existing = inventory.getItem(targetSlot)
            val predicate = predicateFor(targetSlot, existing) ?: continue
            if (!predicate(carried)) continue

            val physicalSlot = findSlotByIndex(menu, inventory, targetSlot) ?: continue
            return ClickAction(physicalSlot.index, 0, ContainerInput.PICKUP)
        }

        // A carried item that satisfies an unmet rule goes to a free slot, preferring slots the
        // layout leaves unassigned.
        if (applicableRules(inventory).any { it.matches(carried) }) {
            findEmptySlot(inventory, menu)?.let { emptySlot ->
                return ClickAction(emptySlot.index, 0, ContainerInput.PICKUP)
            }
        }

        // As a fallback, the stack goes to the first empty top slot that accepts it. Failing that,
        // it goes to a top slot with the same non-full item, then to any free inventory slot. If
        // none exists, the result is null.
        val emptySlot = slots.firstOrNull { it.item.isEmpty && it.mayPlace(carried) }
            ?: slots.firstOrNull { ItemStack.isSameItemSameComponents(it.item, carried) && it.item.count < it.getMaxStackSize(carried) }
            ?: findEmptySlot(inventory, menu)
        return emptySlot?.let { ClickAction(it.index, 0, ContainerInput.PICKUP) }
    }

    /**
     * Without a layout, only a non-empty, non-full slot accepts more of its own item. With a
     * layout, the slot needs a rule. An empty slot takes anything matching the rule, and a filled
     * slot takes top-ups only when its stack matches the rule and is not full.
     */
    private fun predicateFor(slotIndex: Int, existing: ItemStack): ((ItemStack) -> Boolean)? {
        if (settings == null) {
            return if (existing.isEmpty || existing.count >= existing.maxStackSize) null else { stack ->
                ItemStack.isSameItemSameComponents(stack, existing)
            }
        }
        val rule = settings.slots[slotIndex] ?: return null
        if (existing.isEmpty) return { stack -> rule.matches(stack) }
        if (rule.matches(existing) && existing.count < existing.maxStackSize) return { stack ->
            ItemStack.isSameItemSameComponents(stack, existing)
        }
        return null
    }

    /**
     * A rule is dropped as soon as any slot in ALL_RANGE already holds a match. For example, a
     * rule met by a hotbar item no longer asks for more.
     */
    fun applicableRules(inventory: Inventory): List<KitItem> {
        val data = settings ?: return emptyList()
        return KitLayout.INVENTORY_RANGE
            .mapNotNull { data.slots[it] }
            .filter { rule -> KitLayout.ALL_RANGE.none { rule.matches(inventory.getItem(it)) } }
    }

    private fun findEmptySlot(inventory: Inventory, menu: AbstractContainerMenu): Slot? {
        val emptySlots = (KitLayout.HOTBAR_RANGE + KitLayout.INVENTORY_RANGE)
            .filter { inventory.getItem(it).isEmpty }
        // Prefer free slots the layout leaves unassigned, checking the hotbar before the main rows.
        val targetSlot = emptySlots.firstOrNull { settings == null || !settings.slots.containsKey(it) }
            ?: emptySlots.firstOrNull()
            ?: return null
        return findSlotByIndex(menu, inventory, targetSlot)
    }

    private fun findSlotByIndex(menu: AbstractContainerMenu, inventory: Inventory, index: Int): Slot? {
        // Compares the container by identity so that a container's own slot with the same index is
        // never chosen.
        return menu.slots.firstOrNull { it.container === inventory && it.containerSlot == index }
    }
}
