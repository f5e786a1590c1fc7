package dev.delicate.mixin;

import dev.delicate.module.modules.render.NoRenderModule;

import net.minecraft.client.renderer.blockentity.AbstractSignRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSignRenderer.class)
public abstract class MixinNoRenderSign {
    @Inject(method = "submitSignText", at = @At("HEAD"), cancellable = true)
    private void onSubmitText(CallbackInfo cir) {
        NoRenderModule tc = NoRenderModule.Companion.getInstance();
        if (tc == null) {
            return;
        }
        if (tc.isActive(tc.getSignText())) {
            cir.cancel();
        }
    }
}
