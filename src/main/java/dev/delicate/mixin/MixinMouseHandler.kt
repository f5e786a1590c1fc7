package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.safeCall
import dev.delicate.module.modules.player.InventoryTweaks
import dev.delicate.module.modules.player.RotationLockModule
import dev.delicate.module.modules.render.ViewClipModule
import dev.delicate.module.modules.render.ZoomModule
import dev.delicate.module.setting.KeyBinds

import net.minecraft.client.Minecraft
import net.minecraft.client.MouseHandler
import net.minecraft.client.input.MouseButtonInfo

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.ModifyArg
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(MouseHandler::class)
abstract class MixinMouseHandler {

    @Inject(method = ["onButton"], at = [At("HEAD")])
    private fun onButton(window: Long, buttonInfo: MouseButtonInfo, input: Int, ci: CallbackInfo) {
        val client = Minecraft.getInstance()
        if (window != client.window.handle()) return
        ModuleRegistry.handleMouse(client, KeyBinds.mouseButtonIndex(buttonInfo.button), input, buttonInfo.modifiers)

        if (input == 0) {
            ModuleRegistry.findModuleByClass(InventoryTweaks::class.java)?.let { module ->
                safeCall(module) { onKeyReleased(buttonInfo.button) }
            }
        }
    }

    @Inject(method = ["onScroll"], at = [At("HEAD")], cancellable = true)
    private fun onScroll(window: Long, x: Double, y: Double, ci: CallbackInfo) {
        if (ModuleRegistry.findModuleByClass(ZoomModule::class.java)?.let {
                safeCall(it) { onScroll(y) }
            } == true) {
            ci.cancel()
            return
        }

        if (ModuleRegistry.findModuleByClass(ViewClipModule::class.java)?.let {
                safeCall(it) { scrollCamera(y) }
            } == true) {
            ci.cancel()
        }
    }

    @ModifyArg(
        method = ["turnPlayer"],
        at = At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"),
        index = 0,
    )
    private fun scaleTurnX(v: Double): Double {
        if (ModuleRegistry.findModuleByClass(RotationLockModule::class.java)?.let { safeCall(it) { isYawLocked() } } == true) return 0.0
        return v * (ModuleRegistry.findModuleByClass(ZoomModule::class.java)?.let {
            safeCall(it) { fovScale }
        } ?: 1.0)
    }

    @ModifyArg(
        method = ["turnPlayer"],
        at = At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"),
        index = 1,
    )
    private fun scaleTurnY(v: Double): Double {
        if (ModuleRegistry.findModuleByClass(RotationLockModule::class.java)?.let { safeCall(it) { isPitchLocked() } } == true) return 0.0
        return v * (ModuleRegistry.findModuleByClass(ZoomModule::class.java)?.let {
            safeCall(it) { fovScale }
        } ?: 1.0)
    }
}
