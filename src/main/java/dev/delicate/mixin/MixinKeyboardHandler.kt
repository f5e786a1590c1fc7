package dev.delicate.mixin

import dev.delicate.command.MacroManager
import dev.delicate.module.ModuleRegistry
import net.minecraft.client.KeyboardHandler
import net.minecraft.client.Minecraft
import net.minecraft.client.input.KeyEvent
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Keyboard hook for [ModuleRegistry.handleKey] and [MacroManager]. Only key
 * events for the game's own window are dispatched.
 */
@Mixin(KeyboardHandler::class)
abstract class MixinKeyboardHandler {
    @Inject(method = ["keyPress"], at = [At("HEAD")])
    private fun onKeyPress(window: Long, action: Int, keyInput: KeyEvent, ci: CallbackInfo) {
        val mc = Minecraft.getInstance()
        // Key events from any other window are ignored.
        if (window != mc.window.handle()) return
        // Modules see the key before macros do. Both run at HEAD and never cancel, so vanilla
        // still handles the key afterwards.
        ModuleRegistry.handleKey(mc, keyInput.key(), action, keyInput.modifiers())
        MacroManager.onKey(mc, keyInput.key(), action)
    }
}
