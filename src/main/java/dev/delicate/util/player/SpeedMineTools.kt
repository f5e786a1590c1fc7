package dev.delicate.util.player

import dev.delicate.util.anticheat.AntiCheatConfig

import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

/**
 * Tool handling for SpeedMine: finding the best tool for a block, holding it in hand, and
 * swapping an inventory tool into the hand and back.
 */
class SpeedMineTools(private val owner: Any, private val cfg: SpeedMineSettings) {

    private val mc get() = Minecraft.getInstance()

    /** Tick the tracked slot was first seen in hand, or -1. */
    private var heldSince = -1

    /** Inventory slot swapped into the hand for a block, while one is out; back after its break. */
    private var swappedIn = -1

    /** True with Silent on and Grim's experimental checks off. */
    fun quiet() = cfg.silent.value && !AntiCheatConfig.experimental

    /** Claim [slot]: on the server only when quiet, otherwise as a request when [soft] or as a hold. */
    fun hold(slot: Int, priority: Int, soft: Boolean = false) {
        val player = mc.player ?: return
        if (InventoryManager.totemGuard(player)) return
        when {
            quiet() -> InventoryManager.holdServerSlot(owner, slot)
            soft -> InventoryManager.requestSlot(owner, slot, priority)
            else -> InventoryManager.holdSlot(owner, slot, priority)
        }
    }

    fun release() {
        InventoryManager.releaseSlot(owner)
        InventoryManager.releaseServerSlot(owner)
    }

    /** Drop the timing for the held slot but keep the inventory swap. */
    fun forget() {
        heldSince = -1
    }

    /** Drop the timing and forget any inventory swap. */
    fun reset() {
        heldSince = -1
        swappedIn = -1
    }

    fun best(player: LocalPlayer, level: Level, pos: BlockPos): Tool {
        val state = level.getBlockState(pos)
        var inventory = -1
        var speed = 0f
        val slots = if (cfg.inventoryTools.value && !cfg.swapOff) INVENTORY_END else HOTBAR_END
        for (slot in 0 until slots) {
            val p = MiningMath.progressWith(player, level, pos, state, player.inventory.getItem(slot))
            if (p > speed) {
                speed = p
                inventory = slot
            }
        }
        // With a swap in flight the inventory scan is stale — the held stack IS the best.
        if (swappedIn >= 0) return Tool(player.mainHandItem, player.inventory.selectedSlot, -1)
        if (inventory < 0) return Tool(player.mainHandItem, -1, -1)
        return when {
            inventory < HOTBAR_END ->
                Tool(player.inventory.getItem(inventory), inventory, -1)

            else -> Tool(player.inventory.getItem(inventory), -1, inventory)
        }
    }

    /**
     * A hotbar slot that would not finish [pos] within [ticks] on its own, preferring the one the
     * player rests on — or -1. With [anySlot] off only that one is considered.
     */
    fun idleSlot(player: LocalPlayer, level: Level, pos: BlockPos, ticks: Int, anySlot: Boolean = quiet()): Int {
        val state = level.getBlockState(pos)
        fun idle(slot: Int) =
            MiningMath.progressWith(player, level, pos, state, player.inventory.getItem(slot)) * ticks < 0.7f
        val resting = InventoryManager.restingSlot()
        if (resting >= 0 && idle(resting)) return resting
        if (!anySlot) return -1
        return (0..8).firstOrNull(::idle) ?: -1
    }

    fun swapIn(player: LocalPlayer, inventorySlot: Int): Boolean {
        if (swappedIn >= 0) return true
        if (player.containerMenu !== player.inventoryMenu) return false
        if (!InventoryManager.readyToClick(player, InventoryManager.ClickPolicy.PAUSE)) return false
        val c = mc.gameMode ?: return false
        c.handleContainerInput(
            player.inventoryMenu.containerId, inventorySlot, player.inventory.selectedSlot,
            ContainerInput.SWAP, player
        )
        swappedIn = inventorySlot
        heldSince = -1
        return false
    }

    /**
     * Swaps an inventory tool back once digging is over. False with nothing swapped in, while
     * digging or with another container open; true otherwise.
     */
    fun swapBack(player: LocalPlayer, digging: Boolean): Boolean {
        val slot = swappedIn
        if (slot < 0) return false
        if (digging) return false
        if (player.containerMenu !== player.inventoryMenu) return false
        if (!InventoryManager.readyToClick(player, InventoryManager.ClickPolicy.PAUSE)) return true
        val c = mc.gameMode ?: return true
        c.handleContainerInput(
            player.inventoryMenu.containerId, slot, player.inventory.selectedSlot,
            ContainerInput.SWAP, player
        )
        swappedIn = -1
        return true
    }

    /** True once [slot] has been in hand for at least a tick; always true with Swap off or no slot. */
    fun ready(player: LocalPlayer, slot: Int, tick: Int): Boolean {
        if (cfg.swapOff || slot < 0) return true
        track(player, slot, tick)
        return heldSince >= 0 && tick - heldSince >= 1
    }

    /**
     * Starts the timer once [slot] is in hand and resets it whenever it is not, so a blocked swap
     * cannot leave an earlier slot looking ready.
     */
    fun track(player: LocalPlayer, slot: Int, tick: Int) {
        if (cfg.swapOff || slot < 0) return
        val proven = if (quiet()) {
            InventoryManager.sentSlot() == slot || InventoryManager.serverHeldSlot() == slot
        } else {
            player.inventory.selectedSlot == slot
        }
        if (!proven) heldSince = -1
        else if (heldSince < 0) heldSince = tick
    }

    /**
     * A tool and where it lives: a hotbar [slot] for a plain select, or an [inventorySlot] that
     * needs a click swapped into view, back after the break.
     */
    class Tool(val stack: ItemStack, val slot: Int, val inventorySlot: Int) {
        /** The hotbar slot the tool is used from. */
        fun hotbarSlot(player: LocalPlayer): Int = if (inventorySlot >= 0) player.inventory.selectedSlot else slot
    }

    companion object {
        /** Break progress at which the server finishes a dig. */
        const val SERVER_FINISH = 0.7f

        /** Hotbar slots 0..8 index the inventory directly; anything from 9 is main inventory. */
        private const val HOTBAR_END = 9

        /** Slots a tool scan reaches with Inventory Tools: hotbar and main inventory. */
        private const val INVENTORY_END = 36
    }
}
