package dev.delicate.mixin

import dev.delicate.module.modules.render.XRayModule
import kotlin.jvm.JvmStatic
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRendering
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Cancels fluid rendering while the XRay module is enabled and its setting is off.
 */
@Mixin(FluidRendering::class)
abstract class MixinFluidRendering {

    companion object {
        @JvmStatic
        @Inject(method = ["render"], at = [At("HEAD")], cancellable = true, remap = false)
        private fun onRender(ci: CallbackInfo) {
            val xray = XRayModule.getInstance() ?: return
            if (!xray.isEnabled || xray.unregisterListeners.value) return
            ci.cancel()
        }
    }
}
