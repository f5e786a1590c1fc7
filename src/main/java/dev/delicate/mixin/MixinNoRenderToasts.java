package dev.delicate.mixin;

import dev.delicate.module.modules.render.NoRenderModule;

import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ToastManager.class)
public abstract class MixinNoRenderToasts {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void onExtract(CallbackInfo cir) {
        NoRenderModule tc = NoRenderModule.Companion.getInstance();
        if (tc == null) {
            return;
        }
        if (tc.isActive(tc.getToasts())) {
            cir.cancel();
        }
    }
}
