/*
 * Cancels the blurred background of any screen that implements Animator while GlobalSettings.blur
 * is off. Other screens, and Animator screens while blur is on, draw the vanilla blur.
 */
package dev.delicate.mixin

import dev.delicate.config.GlobalSettings
import dev.delicate.gui.Animator
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(Screen::class)
abstract class MixinScreen {
    @Inject(method = ["extractBlurredBackground"], at = [At("HEAD")], cancellable = true)
    private fun gateBlur(gui: GuiGraphicsExtractor, ci: CallbackInfo) {
        if ((this as Any) is Animator) {
            if (!GlobalSettings.blur) {
                ci.cancel()
            }
        }
    }
}
