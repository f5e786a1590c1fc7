package dev.delicate.mixin;

import dev.delicate.module.modules.render.XRayModule;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRendering;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels fluid rendering while the XRay module is enabled and its setting is off.
 */
// In Java: a static injector in a Kotlin companion object leaves a public Companion field, which Mixin refuses.
@Mixin(FluidRendering.class)
public abstract class MixinFluidRendering {
    /**
     * remap = false because FluidRendering is a Fabric API class, whose names are not remapped.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onRender(CallbackInfo ci) {
        XRayModule xray = XRayModule.Companion.getInstance();
        if (xray == null) return;
        // With no instance, the module disabled, or Fluids on, fluids render as usual.
        if (!xray.isEnabled() || xray.getFluids().getValue()) return;
        // Reached only while enabled with Fluids off. Then no fluid is drawn at all.
        ci.cancel();
    }
}
