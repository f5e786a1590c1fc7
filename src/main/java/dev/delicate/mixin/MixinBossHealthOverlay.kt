/*
 * Replaces vanilla boss-bar drawing with the boss-stack module's renderer while that module is
 * enabled. The overlay's boss events are read through an accessor and passed to the module.
 */
package dev.delicate.mixin

import dev.delicate.mixin.accessor.BossHealthOverlayAccessor
import dev.delicate.module.FaultHandler
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.BossStackModule
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.BossHealthOverlay
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(BossHealthOverlay::class)
abstract class MixinBossHealthOverlay {
    @Inject(method = ["extractRenderState"], at = [At("HEAD")], cancellable = true)
    private fun onExtract(graphics: GuiGraphicsExtractor, ci: CallbackInfo) {
        val module = ModuleRegistry.findModuleByClass(BossStackModule::class.java) ?: return
        if (!module.isEnabled) return

        // Only the map's values are handed over, and their keys are not used.
        val events = (this as BossHealthOverlayAccessor).delicateEvents()
        // The result is true only if rendering finished without throwing. A failure is reported,
        // and vanilla then draws the bars.
        val handled = try {
            module.renderBossBars(graphics, events.values)
            true
        } catch (t: Throwable) {
            FaultHandler.handle(module, t)
            null
        }
        // Cancelling at the head keeps vanilla from drawing the bars a second time.
        if (handled == true) {
            ci.cancel()
        }
    }
}
