/*
 * Gives the Crosshair module first say over the crosshair. It draws before the game's
 * extractCrosshair body runs and decides whether the game's own crosshair is drawn afterwards.
 */
package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.CrosshairModule
import dev.delicate.module.safeValue
import net.minecraft.client.DeltaTracker
import net.minecraft.client.gui.Gui
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(Gui::class)
abstract class MixinGui {
    /** Crosshair draws its own crosshair in place of the game's whenever its render says it has. */
    @Inject(method = ["extractCrosshair"], at = [At("HEAD")], cancellable = true)
    private fun delicateCrosshair(graphics: GuiGraphicsExtractor, deltaTracker: DeltaTracker, ci: CallbackInfo) {
        // With no Crosshair module registered, the game draws its crosshair as usual.
        val crosshair = ModuleRegistry.findModuleByClass(CrosshairModule::class.java) ?: return
        // Only an explicit true cancels. False, or a null from safeValue, lets the game's
        // crosshair draw as well. The enabled flag is not checked here, so render alone decides.
        if (crosshair.safeValue { render(graphics) } == true) ci.cancel()
    }
}
