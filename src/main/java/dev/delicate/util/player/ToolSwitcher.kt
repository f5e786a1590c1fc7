package dev.delicate.util.player

import dev.delicate.util.anticheat.AntiCheatConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState

/**
 * Picks the tool that breaks a block fastest and brings it into the hand,
 * either through [HotbarSwitcher] or by swapping it in from the inventory.
 */
class ToolSwitcher(
    private val target: Any,
    private val settings: SpeedMineSettings,
) {
    /** The tick the wanted slot was first seen in the hand, or -1. */
    private var startTick = -1

    /** The inventory slot a swap took the tool from, if any. */
    private var swapSlot = -1

    private fun minecraft(): Minecraft = Minecraft.getInstance()

    val active: Boolean
        get() = settings.silent.value && !AntiCheatConfig.enabled

    fun selectSlot(priority: Int, next: Int, requestOnly: Boolean = false) {
        val switcher = HotbarSwitcher
        val player = Minecraft.getInstance().player ?: return
        if (switcher.shouldEquipTotem(player)) return
        if (active) {
            switcher.holdSlot(target, priority)
        } else if (requestOnly) {
            switcher.requestSlot(target, priority, next)
        } else {
            switcher.lockSlot(target, priority, next)
        }
    }

    /** Forget the request too, so a held key stops holding a tool. */
    fun release() {
        HotbarSwitcher.removeRequest(target)
        HotbarSwitcher.releaseSlot(target)
    }

    /** The next break starts a fresh delay measurement. */
    fun resetStartTick() {
        startTick = -1
    }

    fun reset() {
        startTick = -1
        swapSlot = -1
    }

    /**
     * The tool that breaks [pos] fastest, searched in the hotbar or, when the
     * settings allow it, the whole inventory. While a swap is out, or when no
     * slot helps at all, the held item is returned instead.
     */
    fun findBestSlot(
        player: LocalPlayer,
        level: Level,
        pos: BlockPos,
        state: BlockState = level.getBlockState(pos),
    ): SlotChoice {
        var bestSlot = -1
        var bestScore = 0.0f
        val scanned = if (settings.inventoryTools.value && !settings.swapOff) INVENTORY_SIZE else HOTBAR_SIZE
        for (slot in 0 until scanned) {
            val stack = player.inventory.getItem(slot)
            val score = BreakSpeedCalculator.getBreakProgress(player, level, pos, state, stack)
            if (score > bestScore) {
                bestScore = score
                bestSlot = slot
            }
        }
        if (swapSlot >= 0) {
            // A swapped-in tool is already in the selected slot.
            return SlotChoice(player.mainHandItem, player.inventory.selectedSlot, -1)
        }
        if (bestSlot < 0) return SlotChoice(player.mainHandItem, -1, -1)
        return if (bestSlot < HOTBAR_SIZE) {
            SlotChoice(player.inventory.getItem(bestSlot), bestSlot, -1)
        } else {
            SlotChoice(player.inventory.getItem(bestSlot), -1, bestSlot)
        }
    }

    /**
     * The held slot when its item's break progress on [pos] times [minScore]
     * stays below [MIN_SCORE]; otherwise, if [searchHotbar], the first hotbar
     * slot that does. -1 when there is none.
     */
    fun findSlot(player: LocalPlayer, level: Level, pos: BlockPos, minScore: Int, searchHotbar: Boolean = active): Int {
        val state = level.getBlockState(pos)

        val qualifies =
            { slot: Int -> BreakSpeedCalculator.getBreakProgress(player, level, pos, state, player.inventory.getItem(slot)) * minScore < MIN_SCORE }

        val held = HotbarSwitcher.getEffectiveSlot()
        if (held >= 0 && qualifies(held)) return held
        if (!searchHotbar) return -1
        return (0..8).firstOrNull(qualifies) ?: -1
    }

    /**
     * Put a swapped-in tool back into the inventory slot it came from.
     * Returns false when there is nothing to undo, [hasBreak] is set, or
     * another container is open; true otherwise, even if the swap has to
     * wait.
     */
    fun swapBack(player: LocalPlayer, hasBreak: Boolean): Boolean {
        val slot = swapSlot
        if (slot < 0 || hasBreak) return false
        if (player.containerMenu !== player.inventoryMenu) return false
        if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.PAUSE)) return true
        val gameMode = minecraft().gameMode ?: return true
        gameMode.handleContainerInput(
            player.inventoryMenu.containerId,
            slot,
            player.inventory.selectedSlot,
            ContainerInput.SWAP,
            player,
        )
        swapSlot = -1
        return true
    }

    /**
     * Swap inventory [slot] with the selected hotbar slot.
     *
     * Returns true only when a swap is already out; a swap sent now
     * returns false.
     */
    fun swapToSlot(player: LocalPlayer, slot: Int): Boolean {
        if (swapSlot >= 0) return true // already doing the job
        if (player.containerMenu !== player.inventoryMenu) return false
        if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.PAUSE)) return false
        val gameMode = minecraft().gameMode ?: return false
        gameMode.handleContainerInput(
            player.inventoryMenu.containerId,
            slot,
            player.inventory.selectedSlot,
            ContainerInput.SWAP,
            player,
        )
        swapSlot = slot
        startTick = -1
        return false
    }

    /**
     * Whether [slot] has been held for at least one tick before
     * [currentTick].
     */
    fun hasDelayPassed(player: LocalPlayer, slot: Int, currentTick: Int): Boolean {
        if (settings.swapOff || slot < 0) return true
        updateStartTick(player, slot, currentTick)
        return startTick >= 0 && currentTick - startTick >= 1
    }

    /**
     * Keep the timing of [hasDelayPassed] without gating anything by it.
     */
    fun updateStartTick(player: LocalPlayer, slot: Int, currentTick: Int) {
        if (settings.swapOff || slot < 0) return
        val holding =
            if (active) HotbarSwitcher.getLockedSlot() == slot || HotbarSwitcher.carriedSlot == slot
            else player.inventory.selectedSlot == slot
        when {
            !holding -> startTick = -1
            startTick < 0 -> startTick = currentTick
        }
    }

    class SlotChoice(
        val stack: ItemStack,
        /** The hotbar slot the tool already sits in, or -1. */
        val hotbarSlot: Int,
        /** The inventory slot the tool still sits in, or -1. */
        val inventorySlot: Int,
    ) {
        /** The hotbar slot that is in the main hand while [stack] is considered. */
        fun resolveSlot(player: LocalPlayer) =
            if (inventorySlot >= 0) player.inventory.selectedSlot else hotbarSlot
    }

    companion object {
        private const val HOTBAR_SIZE = 9

        private const val INVENTORY_SIZE = 36

        /** Bound for the break-progress comparison in [findSlot]. */
        const val MIN_SCORE = 0.7f
    }
}
