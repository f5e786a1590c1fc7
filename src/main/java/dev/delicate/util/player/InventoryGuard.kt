package dev.delicate.util.player

import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.HashedStack
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack

/**
 * Guards the player's hotbar slots against inventory desyncs.
 *
 * We record what the client believes each hotbar slot contains ([recordSlot]) and compare observed
 * container slot updates of the player inventory against that prediction ([onContainerClick]).
 *
 * When a mismatch is caught we queue a single click outside the inventory menu ([resyncCarried]),
 * so the server re-syncs.
 */
object InventoryGuard : EventListener {

    private val mc get() = Minecraft.getInstance()

    private const val SLOT_COUNT = 9
    /** Base expiry window in ticks; twice the latency in ticks is added on top. */
    private const val HOLD_TICKS = 20
    private const val OUTSIDE_SLOT: Short = -999 // slot index of a click outside the menu
    private const val STATE_ID_MASK = 0x7FFF

    /** Stored copy + the tick after which the entry expires (absolute [net.minecraft.client.player.LocalPlayer.tickCount]). */
    private class PendingSlot(val stack: ItemStack, val expire: Int)

    private val pending = arrayOfNulls<PendingSlot>(SLOT_COUNT)
    private var needsResync = false

    /** Records what [stack] should now be in hotbar slot [slot]. */
    fun recordSlot(player: LocalPlayer, slot: Int, stack: ItemStack) {
        // Out-of-range slots and empty stacks are never recorded.
        if (slot < 0 || slot >= SLOT_COUNT || stack.isEmpty) return
        val rtt = PlaceTracker.latencyTicks(player)
        // Storing a copy keeps later changes to the live stack out of the prediction. With latency
        // 3, the entry expires 20 + 6 = 26 ticks from now.
        pending[slot] = PendingSlot(stack.copy(), player.tickCount + HOLD_TICKS + rtt * 2)
    }

    /** Checks an observed container slot update against the prediction; flags the guard on mismatch. */
    fun onContainerClick(containerId: Int, slot: Int, stack: ItemStack) {
        val player = mc.player ?: return
        if (containerId != 0) return // player inventory menu only

        // Hotbar slots are 36–44 in the inventory menu, so 0–8 here. Any other slot falls outside
        // pending and is ignored.
        val s = slot - 36
        if (s !in pending.indices) return
        val ps = pending[s] ?: return
        // The first update for a slot always consumes its prediction, whether it matches,
        // mismatches or has expired.
        pending[s] = null

        // An expired prediction is dropped without flagging a resync.
        if (player.tickCount > ps.expire) return
        if (!matchesPending(stack, ps.stack)) needsResync = true
    }

    /**
     * A match means the observed stack is the recorded item with the same count or one fewer, or
     * the observed slot is empty where the recorded stack held a single item.
     */
    private fun matchesPending(clicked: ItemStack, recorded: ItemStack): Boolean {
        if (clicked.isEmpty) return recorded.count == 1
        if (!ItemStack.isSameItemSameComponents(clicked, recorded)) return false
        // For example, recorded 16 matches an observed 16 or 15, but not 14 or 17.
        if (recorded.count - 1 > clicked.count || clicked.count > recorded.count) return false
        return true
    }

    /**
     * Sends one click outside the inventory menu to re-sync the server. Only runs while the player's
     * own inventory menu is the open one with an empty cursor, the player is alive and not
     * spectating, and hotbar actions are allowed; it goes through raw packets.
     */
    fun resyncCarried() {
        if (!needsResync) return
        val player = mc.player ?: return
        val menu = player.inventoryMenu
        if (player.containerMenu != menu || !menu.carried.isEmpty) return
        if (!player.isAlive || player.isSpectator) return
        if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.PAUSE)) return

        // This sends one less than the menu's state id, masked to 15 bits, so a state id of 0
        // becomes 0x7FFF.
        val stateIdx = (menu.stateId - 1) and STATE_ID_MASK
        player.connection.send(
            ServerboundContainerClickPacket(
                menu.containerId,
                stateIdx,
                OUTSIDE_SLOT,
                0,
                ContainerInput.PICKUP,
                Int2ObjectMaps.emptyMap(),
                HashedStack.EMPTY,
            ),
        )
        // The flag clears only once the packet is sent. If any check above fails it stays set and
        // the next call retries.
        needsResync = false
    }

    override fun onEvent(event: GameEventType) {
        // Every event wipes all predictions and any pending resync.
        pending.fill(null)
        needsResync = false
    }
}
