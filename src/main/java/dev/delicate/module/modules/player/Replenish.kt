package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.util.Timer
import dev.delicate.util.player.InventoryManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack

class Replenish : Module("Replenish", "Refills hotbar stacks from your inventory before they run out", Category.PLAYER, 0) {

	val threshold = int("Threshold", "Refill once a stack drops to this count", 8, 1, 63)
	val delay = int("Delay", "Milliseconds between refills", 250, 0, 2000)
	val offhand = bool("Offhand", "Also refill the offhand", true)
	val heldOnly = bool("Held Only", "Only refill the slot you are holding", false)
	val inventoryPolicy = enum("Moving", InventoryManager.ClickPolicy.labels, 1,
		"Grim cancels inventory clicks while you sprint or hold a movement key, " +
			"which silently desyncs the stack. Wait refills once you stop; Pause lets go of " +
			"movement for a tick; Off clicks anyway")

	private val timer = Timer()

	override fun onEnable() {
		timer.reset()
		EventBus.subscribe(this, TickEvent::class, 0) { event ->
			val player = event.mc.player ?: return@subscribe
			// Slot numbers below are InventoryMenu indices, so refills only run while the player's
			// own inventory menu is the open container.
			if (player.containerMenu != player.inventoryMenu) return@subscribe
			if (!timer.passed(delay.value)) return@subscribe
			// The timer restarts only after clicks were sent, so ticks with nothing to refill
			// never push back the next refill.
			if (refillOnce(player)) timer.reset()
		}
	}

	private fun refillOnce(player: LocalPlayer): Boolean {
		val inventory = player.inventory

		// The offhand goes first, and each call refills at most one slot.
		if (offhand.value) {
			val stack = player.offhandItem
			if (tryRefill(player, OFFHAND_SLOT, stack)) return true
		}

		val held = inventory.selectedSlot
		for (i in 0 until 9) {
			if (heldOnly.value && i != held) continue
			val stack = inventory.getItem(i)
			if (tryRefill(player, HOTBAR_SLOT_START + i, stack)) return true
		}
		return false
	}

	/** At most one refill per call; returns true once the clicks for it were sent. */
	private fun tryRefill(player: LocalPlayer, destSlot: Int, stack: ItemStack): Boolean {
		if (stack.isEmpty) return false
		// A stack refills at or below the threshold: with 8, a count of 8 refills and 9 does not.
		if (!stack.isStackable || stack.count > threshold.value) return false
		val donor = findDonor(player, stack) ?: return false

		// Checked only once a donor exists, so the click policy acts only when there is a refill
		// to make.
		if (!InventoryManager.readyToClick(player, InventoryManager.ClickPolicy.of(inventoryPolicy.current))) return false

		val gameMode = mc.gameMode ?: return false
		val syncId = player.inventoryMenu.containerId
		gameMode.handleContainerInput(syncId, donor, 0, ContainerInput.PICKUP, player)
		// Clicking the destination merges the carried stack up to its maximum, e.g. 8 held plus 64
		// carried fills it to 64 and leaves 8 on the cursor.
		gameMode.handleContainerInput(syncId, destSlot, 0, ContainerInput.PICKUP, player)
		// Any leftover goes back to the donor slot, so nothing stays on the cursor.
		if (!player.inventoryMenu.carried.isEmpty) {
			gameMode.handleContainerInput(syncId, donor, 0, ContainerInput.PICKUP, player)
		}
		return true
	}

	/** Fullest matching stack in the player's main inventory (hotbar excluded). */
	private fun findDonor(player: LocalPlayer, stack: ItemStack): Int? {
		val inventory = player.inventoryMenu
		var best: Int? = null
		var bestCount = 0

		// The hotbar is excluded so one hotbar stack is never drained to feed another.
		for (slot in MAIN_SLOT_START..MAIN_SLOT_END) {
			val candidate = inventory.getSlot(slot).item
			if (candidate.isEmpty || !ItemStack.isSameItemSameComponents(candidate, stack)) continue
			// Strict comparison keeps the lowest slot among equally full stacks.
			if (candidate.count > bestCount) {
				bestCount = candidate.count
				best = slot
			}
		}
		return best
	}

	private companion object {
		// InventoryMenu slot indices.
		const val MAIN_SLOT_START = 9
		const val MAIN_SLOT_END = 35
		const val HOTBAR_SLOT_START = 36
		const val OFFHAND_SLOT = 45
	}
}
