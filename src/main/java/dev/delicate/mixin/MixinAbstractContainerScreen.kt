/*
 * Routes container-screen mouse clicks, key presses and slot clicks to inventory modules before
 * vanilla handles them. Each handler resolves the hovered slot, asks one or more modules in a
 * fixed order, and cancels vanilla handling only when a module reports it consumed the input. A
 * module that throws is passed to FaultHandler and treated as not having handled the input, so
 * vanilla behaviour runs.
 */
package dev.delicate.mixin

import dev.delicate.mixin.accessor.AbstractContainerScreenAccessor
import dev.delicate.module.FaultHandler
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.movement.InventoryMoveModule
import dev.delicate.module.modules.player.InventorySorter
import dev.delicate.module.modules.player.InventoryTweaks
import dev.delicate.module.modules.render.TooltipModule
import dev.delicate.module.setting.KeyBinds
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.inventory.Slot
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(AbstractContainerScreen::class)
abstract class MixinAbstractContainerScreen {

    /**
     * Tweaks are always notified first and cannot cancel the click. The pick-item check and the
     * sorter can each end it with a true result.
     */
    @Inject(method = ["mouseClicked"], at = [At("HEAD")], cancellable = true)
    private fun onMouseClicked(
        mouseButtonEvent: MouseButtonEvent,
        doubleClick: Boolean,
        cir: CallbackInfoReturnable<Boolean>,
    ) {
        val self = this as Screen
        // The hovered slot is looked up from the click's own coordinates. It may be null when the
        // click lands outside every slot.
        val slot = (this as AbstractContainerScreenAccessor).invokeGetHoveredSlot(
            mouseButtonEvent.x(),
            mouseButtonEvent.y(),
        )
        val tweaks = ModuleRegistry.findModuleByClass(InventoryTweaks::class.java)
        try {
            tweaks?.onSlotClick(self, mouseButtonEvent.button(), slot)
        } catch (t: Throwable) {
            // This branch runs only if onSlotClick was actually called, which requires tweaks to
            // have been found, so the non-null assertion holds here.
            FaultHandler.handle(tweaks!!, t)
        }

        // The peek check only applies when the click matches the pick-item binding.
        if (Minecraft.getInstance().options.keyPickItem.matchesMouse(mouseButtonEvent)) {
            val tooltipModule = ModuleRegistry.findModuleByClass(TooltipModule::class.java)
            // A failed check yields null, which is not true, so the click continues to the sorter.
            val blocked = try {
                tooltipModule?.canPeekSlot(self, slot) == true
            } catch (t: Throwable) {
                FaultHandler.handle(tooltipModule!!, t)
                null
            }
            if (blocked == true) {
                cir.returnValue = true
                return
            }
        }

        val sorter = ModuleRegistry.findModuleByClass(InventorySorter::class.java)
        val handledSort = try {
            // The mouse button goes through KeyBinds.mouseButtonIndex, and hold is true here. Key
            // presses pass the raw key with hold false, so the sorter can tell the two sources
            // apart.
            sorter?.handleSortClick(
                self,
                slot,
                KeyBinds.mouseButtonIndex(mouseButtonEvent.button()),
                hold = true,
                modifiers = mouseButtonEvent.modifiers(),
            ) == true
        } catch (t: Throwable) {
            FaultHandler.handle(sorter!!, t)
            null
        }
        // Nothing follows this check, so marking the result is enough to cancel without an
        // explicit return.
        if (handledSort == true) {
            cir.returnValue = true
        }
    }

    @Inject(method = ["keyPressed"], at = [At("HEAD")], cancellable = true)
    private fun onKeyPressed(keyEvent: KeyEvent, cir: CallbackInfoReturnable<Boolean>) {
        // A missing or disabled sorter leaves key handling entirely to vanilla.
        val sorter = ModuleRegistry.findModuleByClass(InventorySorter::class.java) ?: return
        if (!sorter.isEnabled) return

        val minecraft = Minecraft.getInstance()
        // A key event has no coordinates, so the hovered slot comes from the current cursor
        // position, scaled to GUI space.
        val scaledX = minecraft.mouseHandler.getScaledXPos(minecraft.window)
        val scaledY = minecraft.mouseHandler.getScaledYPos(minecraft.window)
        val slot = (this as AbstractContainerScreenAccessor).invokeGetHoveredSlot(scaledX, scaledY)
        val self = this as Screen
        val consumed = try {
            sorter.handleSortClick(
                self,
                slot,
                keyEvent.key(),
                hold = false,
                modifiers = keyEvent.modifiers(),
            ) == true
        } catch (t: Throwable) {
            FaultHandler.handle(sorter, t)
            null
        }
        if (consumed == true) {
            cir.returnValue = true
        }
    }

    @Inject(
        method = [
            "slotClicked(Lnet/minecraft/world/inventory/Slot;IILnet/minecraft/world/inventory/ContainerInput;)V",
        ],
        at = [At("HEAD")],
        cancellable = true,
    )
    /**
     * Fires before vanilla sends the click. It handles drop protection first, then may hand the
     * click to the inventory-move queue.
     */
    private fun onSlotClicked(
        slot: Slot?,
        slotId: Int,
        button: Int,
        actionType: ContainerInput,
        ci: CallbackInfo,
    ) {
        val screen = this as AbstractContainerScreen<*>
        val menu = screen.menu
        // Only two cases carry an item to protect. THROW acts on the slot's stack. A PICKUP with
        // no slot acts on the stack held on the cursor. Every other action skips the protection
        // check.
        val item = when {
            actionType == ContainerInput.THROW -> slot?.item
            slot == null && actionType == ContainerInput.PICKUP -> menu.carried
            else -> null
        }
        if (item != null) {
            val tweaks = ModuleRegistry.findModuleByClass(InventoryTweaks::class.java)
            val protected = try {
                tweaks?.isProtected(item) == true
            } catch (t: Throwable) {
                FaultHandler.handle(tweaks!!, t)
                null
            }
            // A protected item cancels the click outright, so it is never queued below.
            if (protected == true) {
                ci.cancel()
                return
            }
        }
        // Creative screens stop here and go through vanilla slot handling.
        if (screen is CreativeModeInventoryScreen) return

        val player = Minecraft.getInstance().player ?: return
        val invMove = ModuleRegistry.findModuleByClass(InventoryMoveModule::class.java) ?: return
        val handled = try {
            invMove.queueClick(
                player = player,
                containerId = menu.containerId,
                slot = slot?.index ?: slotId,
                button = button,
                input = actionType,
            )
        } catch (t: Throwable) {
            FaultHandler.handle(invMove, t)
            null
        }
        // Vanilla is cancelled only if the module took the click into its queue. A false or failed
        // result lets the click proceed normally.
        if (handled == true) {
            ci.cancel()
        }
    }
}
