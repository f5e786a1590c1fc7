/*
 * Adds four inventory helpers to a client module: Steal and Dump buttons on container screens, a
 * shift-held sweep that quick-moves each hovered slot once, an item list other code can query
 * through isProtected, and automatic throwing of listed items. Screen hooks registered once in
 * onLoad attach the buttons and a per-screen render listener, and that listener drives the sweep
 * once onSlotClick arms it. Steal, Dump and Auto Drop move one slot per event from the handler
 * registered in onEnable. They share one Stopwatch, so the Delay setting spaces all of them
 * together.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.mixin.accessor.AbstractContainerScreenAccessor
import dev.delicate.util.Stopwatch
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.input.KeyMapper
import dev.delicate.util.player.HotbarSwitcher
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.chat.Component
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.inventory.Slot
import net.minecraft.world.item.ItemStack
import java.util.WeakHashMap

class InventoryTweaks : Module(
    name = "InventoryTweaks",
    description = "Shift-drag to move items, protect items from dropping, auto-drop junk, and Steal/Dump buttons on chests",
    category = ModuleCategory.PLAYER,
) {
    /**
     * True only when the module is enabled, Anti Drop is on, the stack holds something and its
     * item is in Protected Items.
     */
    fun isProtected(stack: ItemStack): Boolean =
        isEnabled &&
            antiDropSetting.value &&
            !stack.isEmpty &&
            protectedItemsSetting.isItemAllowed(stack.item)

    private val shiftDragSetting = boolSetting(
        "Shift Drag",
        "Hold shift and the mouse button and sweep over slots to move each one across",
        true,
    )
    private val antiDropSetting = boolSetting(
        "Anti Drop",
        "Never drop the listed items, by key or by throwing them out of a screen",
        false,
    )
    private val protectedItemsSetting =
        itemsSetting("Protected Items", "Items Anti Drop keeps")
            .visibleIf { antiDropSetting.value }
    private val autoDropSetting = boolSetting(
        "Auto Drop",
        "Throw the listed items out of your inventory as soon as you pick them up",
        false,
    )
    private val junkItemsSetting =
        itemsSetting("Junk Items", "Items Auto Drop throws away")
            .visibleIf { autoDropSetting.value }
    private val keepHotbarSetting =
        boolSetting("Keep Hotbar", "Auto Drop leaves your hotbar alone", true)
            .visibleIf { autoDropSetting.value }
    private val stealButtonsSetting =
        boolSetting("Steal Buttons", "Show Steal and Dump buttons beside chests, shulkers and other containers", true)
    private val delaySetting =
        intSetting("Delay", "Milliseconds between items moved by Steal, Dump and Auto Drop", 50, 0, 500)

    private enum class TransferMode { NONE, STEAL, DUMP }

    /**
     * NONE means no transfer is running; stealTick sets it back to NONE when nothing is left to
     * move or the screen has changed.
     */
    private var mode = TransferMode.NONE
    /**
     * The screen whose button was pressed; the transfer stops as soon as a different screen, or
     * none, is open.
     */
    private var targetScreen: Screen? = null
    private val timer = Stopwatch()
    /**
     * Menu slot indices already quick-moved in the current sweep, so each slot moves at most once
     * until clearSweep empties the set.
     */
    private val movedSlots = HashSet<Int>()
    /**
     * The screen the sweep is armed for; null means no sweep is running.
     */
    private var shiftDragScreen: Screen? = null
    /**
     * Used as a set of screens that already carry a render listener; weak keys let closed screens
     * be garbage collected.
     */
    private val seenScreens = WeakHashMap<Screen, Unit>()

    override fun onLoad() {
        // This listener is never removed, so isEnabled is checked on each screen init instead.
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (isEnabled) addTransferButtons(screen)
        }
    }

    override fun onEnable() {
        mode = TransferMode.NONE
        movedSlots.clear()
        // stealTick runs on every event and returns at once while mode is NONE; auto-drop runs
        // only when its setting is on.
        EventBus.register<MinecraftStopEvent>(owner = this) { event ->
            val player = event.client.player ?: return@register
            stealTick(player)
            if (autoDropSetting.value) autoDropTick(player)
        }
    }

    override fun onDisable() {
        mode = TransferMode.NONE
        movedSlots.clear()
        shiftDragScreen = null
    }

    private fun addTransferButtons(screen: Screen) {
        if (screen !is AbstractContainerScreen<*>) return
        // Creative screens get neither buttons nor sweep, and the player inventory screen gets the
        // sweep but no buttons.
        if (screen is CreativeModeInventoryScreen) return
        if (stealButtonsSetting.value && screen !is InventoryScreen) {
            val accessor = screen as AbstractContainerScreenAccessor
            // Example: leftPos 100 and imageWidth 176 give x = 278, two pixels right of the panel,
            // and Dump sits 18 pixels below Steal.
            val x = accessor.leftPos + accessor.imageWidth + 2
            val y = accessor.topPos
            Screens.getWidgets(screen).add(
                Button.builder(Component.literal("Steal")) {
                    startTransfer(screen, TransferMode.STEAL)
                }.bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build(),
            )
            Screens.getWidgets(screen).add(
                Button.builder(Component.literal("Dump")) {
                    startTransfer(screen, TransferMode.DUMP)
                }.bounds(x, y + BUTTON_HEIGHT + BUTTON_GAP, BUTTON_WIDTH, BUTTON_HEIGHT).build(),
            )
        }
        // Init runs again on resize, and put returns non-null only for a screen already seen. So
        // the render listener is attached once per screen instance, while the buttons are added on
        // every init.
        if (seenScreens.put(screen, Unit) != null) return
        ScreenEvents.afterExtract(screen).register { eventScreen, _, mouseX, mouseY, _ ->
            if (isEnabled) shiftDragMove(eventScreen, mouseX.toDouble(), mouseY.toDouble())
        }
    }

    /**
     * Only records the request; stealTick performs the moves on later events.
     */
    private fun startTransfer(screen: Screen, transferMode: TransferMode) {
        mode = transferMode
        targetScreen = screen
    }

    fun onSlotClick(
        screen: Screen,
        action: Int,
        slot: Slot?,
    ) {
        // Only the release action does anything, and it clears any earlier sweep first, so each
        // release starts fresh.
        if (action != ACTION_RELEASE) return
        clearSweep()
        if (!isEnabled || !shiftDragSetting.value) return
        if (screen !is AbstractContainerScreen<*>) return
        if (!screen.menu.carried.isEmpty) return

        shiftDragScreen = screen

        // The released-on slot is marked as moved, so the sweep never quick-moves it again.
        if (slot != null) {
            movedSlots.add(slot.index)
        }
    }

    fun onKeyReleased(key: Int) {
        if (key == ACTION_RELEASE) {
            clearSweep()
        }
    }

    private fun clearSweep() {
        movedSlots.clear()
        shiftDragScreen = null
    }

    // True while either shift key is held
    private fun isShiftHeld(): Boolean =
        KeyMapper.isKeyPressed(225) ||
            KeyMapper.isKeyPressed(229)

    private fun shiftDragMove(
        screen: Screen,
        mouseX: Double,
        mouseY: Double,
    ) {
        // Runs after every render of any seen screen, so this check limits the work to the armed
        // screen.
        if (!shiftDragSetting.value || shiftDragScreen != screen) return
        // Losing window focus ends the sweep, whereas letting go of shift only pauses it.
        if (!mc.isWindowActive) {
            clearSweep()
            return
        }
        if (!isShiftHeld()) return
        if (screen !is AbstractContainerScreen<*>) return
        if (!screen.menu.carried.isEmpty) return

        val player = mc.player ?: return
        val slot = (screen as AbstractContainerScreenAccessor).invokeGetHoveredSlot(mouseX, mouseY) ?: return
        // Empty slots and slots already moved in this sweep are skipped.
        if (!slot.hasItem() || movedSlots.contains(slot.index)) return
        val limiter = PacketStateTracker.instance
        if (!limiter.canPerformAction(PacketStateTracker.ActionCategory.INVENTORY)) return
        // The index is recorded only once the tracker allows the action, so a refused attempt
        // leaves the slot eligible on a later frame.
        movedSlots.add(slot.index)
        mc.gameMode?.handleContainerInput(
            screen.menu.containerId,
            slot.index,
            0,
            ContainerInput.QUICK_MOVE,
            player,
        )
    }

    private fun stealTick(player: LocalPlayer) {
        if (mode == TransferMode.NONE) return
        val screen = mc.gui.screen()
        // Closing the screen or opening another cancels the transfer.
        if (screen == null || screen != targetScreen || screen !is AbstractContainerScreen<*>) {
            mode = TransferMode.NONE
            return
        }
        if (!timer.hasElapsed(delaySetting.value)) return
        val limiter = PacketStateTracker.instance
        if (!limiter.canPerformAction(PacketStateTracker.ActionCategory.INVENTORY)) return

        val menu = screen.menu
        val inventory = player.inventory
        // Picks the first filled slot in menu order. STEAL wants slots not backed by the player
        // inventory, and DUMP wants those that are. With Delay 50, 27 filled chest slots are
        // spread over at least 26 × 50 = 1300 ms.
        val slot = menu.slots.firstOrNull { candidate ->
            if (!candidate.hasItem()) {
                false
            } else if (mode == TransferMode.STEAL) {
                candidate.container != inventory
            } else {
                candidate.container == inventory
            }
        }
        // No candidate means the transfer is finished.
        if (slot == null) {
            mode = TransferMode.NONE
            return
        }
        mc.gameMode?.handleContainerInput(menu.containerId, slot.index, 0, ContainerInput.QUICK_MOVE, player)
        // The timer is reset only after a move, and autoDropTick shares it.
        timer.reset()
    }

    private fun autoDropTick(player: LocalPlayer) {
        // The identity check limits Auto Drop to times when no other container menu is open.
        if (player.containerMenu !== player.inventoryMenu) return
        if (!timer.hasElapsed(delaySetting.value)) return
        val menu = player.inventoryMenu
        // With Keep Hotbar on, indices 9 through 35 are scanned; with it off, indices 9 through
        // 44.
        val end = if (keepHotbarSetting.value) INVENTORY_END else SLOT_END
        val slot = HOTBAR_START until end
        val junk = slot.firstOrNull { index ->
            val stack = menu.getSlot(index).item
            !stack.isEmpty && junkItemsSetting.isItemAllowed(stack.item)
        } ?: return
        // When HotbarSwitcher refuses, the timer is not reset, so the same drop is tried again on
        // the next event.
        if (!HotbarSwitcher.instance.canAct(player, HotbarSwitcher.PauseMode.WAIT)) return
        mc.gameMode?.handleContainerInput(menu.containerId, junk, 1, ContainerInput.THROW, player)
        timer.reset()
    }

    private companion object {
        const val BUTTON_WIDTH = 44
        const val BUTTON_HEIGHT = 16
        const val BUTTON_GAP = 2
        /**
         * The action value onSlotClick treats as a mouse release.
         */
        const val ACTION_RELEASE = 1
        const val HOTBAR_START = 9
        const val INVENTORY_END = 36
        const val SLOT_END = 45
    }
}
