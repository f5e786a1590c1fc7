package dev.delicate.util.world.portal

import dev.delicate.util.player.InventoryManager
import net.minecraft.client.Minecraft
import net.minecraft.core.component.DataComponents
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.client.player.LocalPlayer

/**
 * Finds the hotbar slots the portal build needs, and refills the hotbar when it can.
 */
class PortalHotbar(
	private val cfg: PortalSettings,
	private val host: PortalHost,
) {
	private val mc: Minecraft get() = Minecraft.getInstance()
	private val job: PortalJob get() = host.job

	/**
	 * True until the tick the last hand swap settles at.
	 */
	fun handsUnsettled(player: LocalPlayer) = player.tickCount <= job.swapSettlesAt

	private fun heldSlot(
		player: LocalPlayer,
		wanted: (ItemStack) -> Boolean,
	): Int? {
		PortalSupplies.hotbarSlot(player, wanted)?.let { return it }
		// The offhand is only offered once the last hand swap has settled.
		if (handsUnsettled(player)) return null
		return OFFHAND.takeIf { wanted(player.offhandItem) }
	}

	fun obsidianSlot(player: LocalPlayer): Int? {
		heldSlot(player, PortalSupplies::isObsidian)?.let { return it }
		if (handsUnsettled(player)) return null
		// With no obsidian anywhere, the build winds down instead of waiting for a refill.
		if (PortalSupplies.count(player, PortalSupplies::isObsidian) == 0) {
			host.windDown("Out of obsidian with ${job.missing.size} ${if (job.missing.size == 1) "block" else "blocks"} to go.")
			return null
		}
		// Returns null even when a swap is sent, so the caller checks again on a later tick.
		fetch(player, PortalSupplies::isObsidian, "obsidian")
		return null
	}

	/**
	 * What to build the temporary edges out of.
	 *
	 * The hotbar slot with the most throwaway blocks wins, with junk preferred over anything else.
	 */
	fun throwawaySlot(
		level: Level,
		player: LocalPlayer,
	): Int? {
		if (handsUnsettled(player)) return null

		var best = -1
		var bestWorth = Int.MIN_VALUE
		for (slot in 0 until 9) {
			val stack = player.inventory.getItem(slot)
			if (!PortalSupplies.isThrowaway(stack)) continue
			// A junk stack of 5 scores 10005, which beats a non-junk stack of 64.
			val worth = stack.count + if (PortalSupplies.isJunk(stack)) JUNK_BONUS else 0
			if (worth > bestWorth) {
				best = slot
				bestWorth = worth
			}
		}
		if (best >= 0) return best

		if (PortalSupplies.isThrowaway(player.offhandItem)) return OFFHAND

		if (PortalSupplies.count(player, PortalSupplies::isThrowaway) > 0) {
			fetch(player, PortalSupplies::isThrowaway, "throwaway blocks")
			return null
		}

		// Obsidian beyond what the frame still needs can stand in for throwaway blocks.
		val needed = job.plan?.frame?.count { !level.getBlockState(it).`is`(Blocks.OBSIDIAN) } ?: 0
		if (player.hasInfiniteMaterials() || PortalSupplies.count(player, PortalSupplies::isObsidian) > needed) {
			heldSlot(player, PortalSupplies::isObsidian)?.let { return it }
		}

		host.waitFor("It needs a few throwaway blocks, like netherrack or cobblestone.")
		return null
	}

	fun igniterSlot(player: LocalPlayer): Int? {
		// Any setting other than Fire Charge accepts flint and steel, and it is tried first.
		if (cfg.igniter.current != "Fire Charge") {
			PortalSupplies.hotbarSlot(player) { it.`is`(Items.FLINT_AND_STEEL) }?.let { return it }
		}
		if (cfg.igniter.current != "Flint and Steel") {
			PortalSupplies.hotbarSlot(player) { it.`is`(Items.FIRE_CHARGE) }?.let { return it }
		}
		return OFFHAND.takeIf { isIgniter(player.offhandItem) }
	}

	/**
	 * Swaps what is wanted from the main inventory into a hotbar slot, or waits and says why.
	 */
	fun fetch(
		player: LocalPlayer,
		wanted: (ItemStack) -> Boolean,
		what: String,
	) {
		if (!cfg.refill.value) {
			host.waitFor("Put $what in your hotbar, or turn on Refill Hotbar.")
			return
		}

		val gameMode = mc.gameMode ?: return
		val menu = player.inventoryMenu

		// These are menu slot indices of the main inventory, excluding the hotbar.
		val source =
			(MAIN_START..MAIN_END).firstOrNull { wanted(menu.getSlot(it).item) }
				?: run {
					host.waitFor("Put $what in your hotbar.")
					return
				}

		val destination = spareHotbarSlot(player)
		if (destination == -1) {
			host.waitFor("Free a hotbar slot for $what.")
			return
		}

		host.waitFor("Moving $what to your hotbar.")
		// When a click is not allowed yet, nothing is sent, and a later call retries.
		if (!InventoryManager.readyToClick(player, InventoryManager.ClickPolicy.of(cfg.moving.current))) return
		// In a swap, the hotbar index 0..8 is passed as the button.
		gameMode.handleContainerInput(menu.containerId, source, destination, ContainerInput.SWAP, player)
	}

	/**
	 * An empty hotbar slot, or else the last one, other than the selected slot, holding nothing the
	 * build uses and no tool.
	 *
	 * Returns -1 when there is none.
	 */
	private fun spareHotbarSlot(player: LocalPlayer): Int {
		val inventory = player.inventory
		(0..8).firstOrNull { inventory.getItem(it).isEmpty }?.let { return it }
		// The selected slot is never overwritten.
		return (8 downTo 0).firstOrNull {
			it != inventory.selectedSlot &&
				!inventory.getItem(it).let { stack ->
					PortalSupplies.isObsidian(stack) ||
						isIgniter(stack) ||
						PortalSupplies.isThrowaway(stack) ||
						stack.has(DataComponents.TOOL)
				}
		} ?: -1
	}

	/**
	 * The igniter the setting asks for, or either one for any other setting.
	 */
	fun isIgniter(stack: ItemStack): Boolean =
		when (cfg.igniter.current) {
			"Flint and Steel" -> stack.`is`(Items.FLINT_AND_STEEL)
			"Fire Charge" -> stack.`is`(Items.FIRE_CHARGE)
			else -> stack.`is`(Items.FLINT_AND_STEEL) || stack.`is`(Items.FIRE_CHARGE)
		}

	companion object {
		/** Outweighs any real stack, so the junk is what the build spends first. */
		private const val JUNK_BONUS = 10_000

		private const val MAIN_START = 9
		private const val MAIN_END = 35
		/**
		 * Inventory index of the offhand, returned where callers otherwise get a hotbar index.
		 */
		const val OFFHAND = 40
	}
}
