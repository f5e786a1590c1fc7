package dev.delicate.module.modules.combat

import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.mixin.accessor.AbstractContainerScreenAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.OffhandModule
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.player.HotbarSwitcher
import kotlin.random.Random
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.Items

class InventoryTotemModule : Module(
    "InventoryTotem",
    "Moves a totem to your offhand with the inventory open, opening it itself: " +
        "Auto (AutoInventoryTotem) or Hover (HoverTotem)",
    ModuleCategory.COMBAT,
) {
    private val modeSetting = enumSetting(
        "Mode", MODES, MODE_AUTO,
        "Auto moves one by itself a moment after you open the inventory; " +
            "Hover moves the one under your mouse",
    )
    private val autoOpenSetting = boolSetting(
        "Auto Open",
        "When the offhand has no totem and one is in your inventory, open the " +
            "inventory, move it, and shut it again. An inventory you opened yourself is left open",
        true,
    ).visibleIf { modeSetting.value == MODE_AUTO }
    private val offhandDelaySetting = intSetting(
        "Offhand Delay",
        "Milliseconds before a totem goes into your offhand, counted from the inventory opening",
        0, 0, 1000,
    )
    private val mainhandDelaySetting = intSetting(
        "Mainhand Delay",
        "Milliseconds before a totem goes into the Hotbar Slot, your main-hand totem",
        0, 0, 1000,
    )
    private val randomDelaySetting = intSetting(
        "Random Delay",
        "Up to this many milliseconds more, picked at random each move, so no two moves are timed alike",
        0, 0, 500,
    )
    private val hotbarSlotSetting = intSetting(
        "Hotbar Slot",
        "Also keep a totem in this hotbar slot, the main-hand totem, for a quick " +
            "swap after a pop. 0 is off",
        0, 0, 9,
    )
    private val whileMovingSetting = enumSetting(
        "While Moving", HotbarSwitcher.PauseMode.labels, 0,
        "Grim flags an inventory click while you move. Pause lets go of your keys " +
            "for one tick and clicks; Wait holds the click until you stop yourself; Off clicks anyway",
    )

    /** When the next move is allowed, or 0 for "not yet timed". */
    private var lastMoveTime = 0L

    /** Whether the open inventory was opened by this module. */
    private var openedByModule = false

    override fun onEnable() {
        lastMoveTime = 0L
        openedByModule = false
        onEvent<MinecraftStopEvent> { onTick(it) }
    }

    private fun onTick(event: MinecraftStopEvent) {
        val player = event.client.player ?: return
        moveTotem(player)
    }

    /**
     * Moves at most one totem per tick, into the offhand or the Hotbar Slot.
     */
    private fun moveTotem(player: LocalPlayer) {
        val offhand = ModuleRegistry.findModuleOfType<OffhandModule>()
        if (offhand?.isEnabled == true) {
            // Leave the offhand to the other module while it is on
            lastMoveTime = 0L
            return
        }
        if (mc.gui.screen() == null) {
            lastMoveTime = 0L
            openedByModule = false
            if (!shouldOpenInventory(player)) return
        }
        val inventory = mc.gui.screen() as? InventoryScreen
        if (inventory == null) {
            openedByModule = false
        }
        // Nothing to do without an open inventory or with an item on the cursor
        if (inventory == null || !player.inventoryMenu.carried.isEmpty) {
            lastMoveTime = 0L
            return
        }
        val swap = findSwap(player, inventory)
        if (swap == null) {
            lastMoveTime = 0L
            closeOpenedInventory(inventory)
            return
        }
        val now = System.currentTimeMillis()
        if (lastMoveTime == 0L) {
            // Start the delay the first time a move is found
            lastMoveTime = now + delayFor(swap.hotbarSlot)
        }
        if (now < lastMoveTime) return
        // The While Moving setting decides whether the click may happen now
        if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.fromLabel(whileMovingSetting.selected))) {
            return
        }
        val gameMode = mc.gameMode ?: return
        gameMode.handleContainerInput(
            player.inventoryMenu.containerId, swap.slotIndex, swap.hotbarSlot,
            ContainerInput.SWAP, player,
        )
        lastMoveTime = 0
        // Close the inventory we opened once nothing is left to move
        if (findSwap(player, inventory) == null) {
            closeOpenedInventory(inventory)
        }
    }

    /**
     * Opens the inventory when a totem needs moving. Returns whether it is open now.
     */
    private fun shouldOpenInventory(player: LocalPlayer): Boolean {
        if (!autoOpenSetting.value || modeSetting.value != MODE_AUTO) return false
        if (player.isUsingItem) return false
        // Open only when there is something to move
        if (findSwap(player, null) == null) return false
        mc.gui.setScreen(InventoryScreen(player))
        openedByModule = true
        return mc.gui.screen() is InventoryScreen
    }

    /**
     * Closes the inventory, but only if this module opened it.
     */
    private fun closeOpenedInventory(inventory: InventoryScreen) {
        if (!openedByModule) return
        openedByModule = false
        inventory.onClose()
    }

    /**
     * Decide which slot moves.
     */
    private fun findSwap(
        player: LocalPlayer,
        screen: InventoryScreen?,
    ): SwapPlan? {
        val inventory = player.inventory
        val hotbarIdx = hotbarSlotSetting.value - 1
        // First make sure the off hand has a totem. We change nothing else until it does
        val slotIdx = when {
            player.offhandItem.`is`(Items.TOTEM_OF_UNDYING) -> {
                // It has one, so the Hotbar Slot is next
                if (hotbarIdx < 0 || inventory.getItem(hotbarIdx).`is`(Items.TOTEM_OF_UNDYING)) return null

                hotbarIdx
            }

            else -> OFFHAND_SLOT
        }
        val slotTarget = when (modeSetting.value) {
            MODE_HOVER -> {
                if (screen == null) return null
                findHoveredTotemSlot(player, screen) ?: return null
            }

            else -> findTotemSlot(player, hotbarIdx) ?: return null
        }
        if (slotIdx == hotbarIdx && slotTarget == HOTBAR_BASE + hotbarIdx) return null
        return SwapPlan(slotTarget, slotIdx)
    }

    /**
     * The totem slot the mouse sits on, if it sits on one you may move.
     */
    private fun findHoveredTotemSlot(
        player: LocalPlayer,
        screen: InventoryScreen,
    ): Int? {
        val hovered = (screen as AbstractContainerScreenAccessor).hoveredSlotField ?: return null
        if (hovered.container !== player.inventory) return null
        if (!hovered.item.`is`(Items.TOTEM_OF_UNDYING)) return null
        if (hovered.index == CONTAINER_OFFHAND_SLOT) return null
        return hovered.index
    }

    private fun findTotemSlot(
        player: LocalPlayer,
        hotbarIdx: Int,
    ): Int? {
        val inventory = player.inventory
        // Main inventory first; its indices match the menu's slot ids
        for (i in MAIN_START until HOTBAR_START) {
            if (inventory.getItem(i).`is`(Items.TOTEM_OF_UNDYING)) return i
        }
        // Then the hotbar, skipping the Hotbar Slot itself
        for (i in 0 until 9) {
            if (i != hotbarIdx && inventory.getItem(i).`is`(Items.TOTEM_OF_UNDYING)) {
                return HOTBAR_BASE + i
            }
        }
        return null
    }

    /**
     * Delay before a move into [slot]: the offhand or mainhand delay plus up to Random Delay more.
     */
    private fun delayFor(slot: Int): Long =
        (if (slot == OFFHAND_SLOT) offhandDelaySetting.value else mainhandDelaySetting.value).toLong() +
            Random.nextLong(randomDelaySetting.value + 1L)

    private class SwapPlan(val slotIndex: Int, val hotbarSlot: Int)

    private companion object {
        const val MODE_AUTO = 0
        const val MODE_HOVER = 1
        // Offhand index for a swap click
        const val OFFHAND_SLOT = 40
        // First main inventory slot
        const val MAIN_START = 9
        // End of the main inventory
        const val HOTBAR_START = 36
        // Menu slot id of hotbar slot 0
        const val HOTBAR_BASE = 36
        // The inventory menu's offhand slot
        const val CONTAINER_OFFHAND_SLOT = 45

        val MODES = listOf("Auto", "Hover")
    }
}
