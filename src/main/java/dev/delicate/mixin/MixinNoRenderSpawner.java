package dev.delicate.mixin;

import dev.delicate.module.modules.render.NoRenderModule;

import net.minecraft.client.renderer.blockentity.SpawnerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpawnerRenderer.class)
public abstract class MixinNoRenderSpawner {
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void onSubmit(CallbackInfo cir) {
        NoRenderModule tc = NoRenderModule.Companion.getInstance();
        if (tc == null) {
            return;
        }
        if (tc.isActive(tc.getSpawnerMobs())) {
            cir.cancel();
        }
    }
}
