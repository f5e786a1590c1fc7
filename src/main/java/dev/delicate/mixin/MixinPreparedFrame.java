package dev.delicate.mixin;

import dev.delicate.render.effect.RenderEffects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.renderer.feature.FeatureRenderDispatcher$PreparedFrame")
public abstract class MixinPreparedFrame {

    @Inject(method = "executeSolid", at = @At("HEAD"), require = 0)
    private void onExecuteSolid(CallbackInfo ci) {
        RenderEffects.INSTANCE.apply();
    }
}
