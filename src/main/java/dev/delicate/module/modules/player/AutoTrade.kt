package dev.delicate.module.modules.player

import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.util.player.InventoryManager
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.inventory.MerchantMenu
import net.minecraft.world.item.Items
import net.minecraft.world.item.trading.ItemCost
import net.minecraft.world.item.trading.MerchantOffer

/**
 * Makes the listed trades while a merchant screen is open: each wanted,
 * affordable offer is selected and its result is shift-clicked into the
 * inventory.
 *
 * The wanted results are given as a comma, space or semicolon separated list
 * of item ids. Nothing is done while the cursor holds an item, and the screen
 * is closed afterwards only when Close When Done is on.
 */
class AutoTrade : Module(
    name = "AutoTrade",
    description = "Makes the listed trades whenever a villager's trading screen is open",
    category = Category.PLAYER,
) {
    /**
     * The default is stored without the minecraft: prefix; refreshList adds it to entries that
     * have no colon.
     */
    private val items = text(
        "Items",
        "Result item ids to trade for, separated by commas; the minecraft: prefix is optional",
        "emerald",
        maxLength = 512,
    )
    private val maxPrice = int_(
        "Max Price",
        "Skip offers costing more emeralds than this. 64 means any price",
        64, 1, MAX_PRICE_ANY,
    )
    private val delay = int_("Delay", "Ticks between trades", 2, 0, 20)
    private val closeWhenDone = bool(
        "Close When Done",
        "Close the screen once there is nothing left to trade",
        false,
    )
    private val inventoryPolicy = enum_(
        "Click Policy",
        InventoryManager.ClickPolicy.labels,
        1,
        "Grim cancels inventory clicks while you move. Wait trades once you stop; Pause lets go of movement for a tick; Off clicks anyway",
    )

    /**
     * The setting text the list was last built from. The list is rebuilt only when the setting
     * differs from it.
     */
    private var parsedFrom = ""
    private var listed: Set<String> = emptySet()

    /** The merchant container the current trading state belongs to. */
    private var containerId = -1

    /** Offers to skip for the rest of this visit. */
    private val finished = IntOpenHashSet()

    /**
     * Index of the selected offer whose result has not been taken yet, or -1 when none. waited
     * counts the ticks it has had no result.
     */
    private var pending = -1
    private var waited = 0
    private var cooldown = 0

    override fun onEnable() {
        // Clears state left from the last time the module was on.
        reset(-1)

        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent
            val menu = player.containerMenu as? MerchantMenu
            if (menu == null) {
                // Nothing open: forget the page so the next one is read fresh.
                if (containerId != -1) reset(-1)
                return@onEvent
            }
            // A different id means a new screen. Finished indices belong to the old offer list and
            // must not carry over.
            if (menu.containerId != containerId) reset(menu.containerId)
            if (cooldown > 0) {
                cooldown--
                return@onEvent
            }
            // Wait while the cursor holds an item.
            if (!menu.carried.isEmpty) return@onEvent
            trade(player, menu)
        }
    }

    private fun reset(id: Int) {
        containerId = id
        finished.clear()
        pending = -1
        waited = 0
        cooldown = 0
    }

    private fun trade(player: LocalPlayer, menu: MerchantMenu) {
        // A trade has been selected; wait for the result, then take it once.
        if (pending >= 0) {
            // Slot 2 of a merchant menu is the result slot. Slots 0 and 1 hold the costs.
            if (!menu.getSlot(RESULT_SLOT).hasItem()) {
                // No result yet. Give up on this offer after a timeout.
                if (++waited > RESULT_TIMEOUT_TICKS) {
                    finished.add(pending)
                    pending = -1
                }
                return
            }
            // Not ready keeps pending and waited as they are, so this is retried next tick and
            // cannot time out.
            if (!InventoryManager.readyToClick(player, InventoryManager.ClickPolicy.of(inventoryPolicy.current))) return
            // Shift-click the result slot to move the result into the inventory.
            mc.gameMode?.handleContainerInput(
                menu.containerId, RESULT_SLOT, 0, ContainerInput.QUICK_MOVE, player,
            )
            // The taken offer is not marked finished, so it can be chosen again while it stays
            // wanted, affordable and in stock.
            pending = -1
            cooldown = delay.value
            return
        }

        refreshList()
        val offers = menu.offers
        // The lowest-index wanted offer is chosen. Every other offer is marked finished, including
        // one that is only unaffordable right now, and is not checked again until the screen
        // changes.
        for (index in offers.indices) {
            if (index in finished) continue
            val offer = offers[index]
            if (wanted(player, offer)) {
                // Select the trade locally, move the costs in and tell the server.
                menu.setSelectionHint(index)
                menu.tryMoveItems(index)
                player.connection.send(ServerboundSelectTradePacket(index))
                pending = index
                waited = 0
                return
            }
            finished.add(index)
        }
        // This runs on every tick that finds nothing to select, not only once.
        if (closeWhenDone.value) player.closeContainer()
    }

    /** Is this offer on our list, affordable, and in stock? */
    private fun wanted(player: LocalPlayer, offer: MerchantOffer): Boolean {
        if (offer.isOutOfStock) return false
        val id = BuiltInRegistries.ITEM.getKey(offer.result.item).toString()
        if (id !in listed) return false

        val costA = offer.costA
        val costB = offer.costB
        // Only emerald costs count toward the price. For example, 20 emeralds plus 1 book gives
        // 20.
        val emeralds = (if (costA.`is`(Items.EMERALD)) costA.count else 0) +
            (if (costB.`is`(Items.EMERALD)) costB.count else 0)
        if (maxPrice.value < MAX_PRICE_ANY && emeralds > maxPrice.value) return false

        // Only select trades whose costs the player is carrying enough of.
        if (carried(player, offer.itemCostA) < costA.count) return false
        // An offer with no second cost needs only the first check.
        val costB2 = offer.itemCostB.orElse(null) ?: return true
        return carried(player, costB2) >= costB.count
    }

    /** How many items matching this price the player is carrying. */
    private fun carried(player: LocalPlayer, cost: ItemCost): Int {
        var total = 0
        // These are the open menu's slots, so the cost slots count too. Items already moved into
        // them still pay for the trade.
        val slots = player.containerMenu.slots
        for (i in slots.indices) {
            // The result slot is skipped so an offered result is not counted as payment.
            if (i == RESULT_SLOT) continue
            val stack = slots[i].item
            if (!stack.isEmpty && cost.test(stack)) total += stack.count
        }
        return total
    }

    /** Re-read the list only when the text has actually changed. */
    private fun refreshList() {
        val raw = items.value
        if (raw == parsedFrom) return
        parsedFrom = raw
        // For example, "Emerald, book;minecraft:bread" becomes minecraft:emerald, minecraft:book
        // and minecraft:bread. Entries with a colon are kept as typed.
        listed = raw
            .split(',', ' ', ';')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .map { if (':' in it) it else "minecraft:$it" }
            .toSet()
    }

    private companion object {
        const val RESULT_SLOT = 2

        /** Ticks to wait for the result slot before assuming it is not coming. */
        const val RESULT_TIMEOUT_TICKS = 10

        /** At this value the price does not limit anything. */
        const val MAX_PRICE_ANY = 64
    }
}
