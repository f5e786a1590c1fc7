/*
 * Shows a list of item stacks read-only in the shulker box screen layout. The constructor fills a
 * 27-slot container with copies of the stacks and wraps it in a menu with container id -1, which
 * needs a non-null local player. Clicks, drags and releases are swallowed. The pick-item binding
 * on a filled slot hands that slot's stack to the supplied callback. Escape or the inventory key
 * returns to the parent screen.
 */
package dev.delicate.gui

import dev.delicate.mixin.accessor.AbstractContainerScreenAccessor

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import net.minecraft.world.SimpleContainer
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.inventory.ShulkerBoxMenu
import net.minecraft.world.inventory.Slot
import net.minecraft.world.item.ItemStack

import org.lwjgl.glfw.GLFW

class ShulkerBoxPreviewScreen(
    private val parentScreen: Screen?,
    component: Component,
    items: List<ItemStack>,
    onItemAction: (Screen, ItemStack) -> Boolean
) : ShulkerBoxScreen(
    ShulkerBoxMenu(
        -1, Minecraft.getInstance().player!!.inventory,
        SimpleContainer(*copyToSlots(items))
    ),
    Minecraft.getInstance().player!!.inventory, component
) {
    private val onItemAction: (Screen, ItemStack) -> Boolean

    init {
        this.onItemAction = onItemAction
    }

    /**
     * Left empty so no click reaches the menu and no slot contents move.
     */
    override fun slotClicked(slot: Slot, slotId: Int, button: Int, input: ContainerInput) {
    }

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        if (minecraft.options.keyPickItem.matchesMouse(event)) {
            val hoveredSlot = (this as AbstractContainerScreenAccessor).invokeGetHoveredSlot(
                event.x(),
                event.y()
            )
            if (hoveredSlot != null && hoveredSlot.hasItem()) {
                val item: ItemStack = hoveredSlot.getItem()
                // The callback receives the preview's copy of the stack, and its Boolean result is
                // ignored.
                onItemAction.invoke(this, item)
            }
        }

        return true
    }

    override fun mouseReleased(event: MouseButtonEvent): Boolean {
        return true
    }

    override fun mouseDragged(event: MouseButtonEvent, dx: Double, dy: Double): Boolean {
        return true
    }

    override fun keyPressed(event: KeyEvent): Boolean {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE || minecraft.options.keyInventory.matches(event)) {
            this.onClose()
        }
        // Every key is reported as handled without reaching the parent class's key handling.
        return true
    }

    override fun onClose() {
        // A null parent leaves no screen open, which returns the player to the game.
        minecraft.gui.setScreen(this.parentScreen)
    }

    override fun isPauseScreen(): Boolean {
        return false
    }

    private companion object {
        const val NO_CONTAINER_ID = -1
        const val CONTAINER_SIZE = 27

        fun copyToSlots(sources: List<ItemStack>): Array<ItemStack?> {
            val slots = arrayOfNulls<ItemStack?>(CONTAINER_SIZE)
            for (i in 0..<CONTAINER_SIZE) {
                // Example: 3 stacks fill slots 0-2 with copies and slots 3-26 with EMPTY; any
                // stacks past index 26 are dropped.
                val source: ItemStack = sources.getOrNull(i)?.copy() ?: ItemStack.EMPTY
                slots[i] = source
            }
            return slots
        }
    }
}
