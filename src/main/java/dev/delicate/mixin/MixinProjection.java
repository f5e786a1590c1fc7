package dev.delicate.mixin;

import dev.delicate.module.FaultHandler;
import dev.delicate.module.Module;
import dev.delicate.module.ModuleRegistry;
import dev.delicate.module.modules.render.AspectRatioModule;

import net.minecraft.client.renderer.Projection;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Projection.class)
public abstract class MixinProjection {
    @Shadow
    private boolean isMatrixDirty;
    @Shadow
    private float width;
    @Shadow
    private float height;
    private float appliedAspect;

    // Forces the matrix to be rebuilt whenever the overridden aspect ratio changes.
    @Inject(method = "getMatrix", at = @At("HEAD"))
    private void onGetMatrix(Matrix4f matrix, CallbackInfoReturnable<Matrix4f> cir) {
        AspectRatioModule aspectModule = ModuleRegistry.INSTANCE.findModuleByClass(AspectRatioModule.class);
        if (aspectModule == null) {
            return;
        }
        Module module = aspectModule;
        Float overridden;
        try {
            AspectRatioModule casted = (AspectRatioModule) module;
            overridden = casted.applyAspectRatio(this.width / this.height);
        } catch (Throwable throwable) {
            FaultHandler.INSTANCE.handle(module, throwable);
            overridden = null;
        }
        if (overridden == null) {
            return;
        }
        float aspect = overridden.floatValue();
        if (Float.isNaN(aspect)) {
            return;
        }
        if (aspect != this.appliedAspect) {
            this.isMatrixDirty = true;
            this.appliedAspect = aspect;
        }
    }

    @ModifyArg(method = "getMatrix", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4f;setPerspective(FFFFZ)Lorg/joml/Matrix4f;"), index = 1)
    private float onAspect(float aspect) {
        AspectRatioModule aspectModule = ModuleRegistry.INSTANCE.findModuleByClass(AspectRatioModule.class);
        if (aspectModule == null) {
            return aspect;
        }
        Module module = aspectModule;
        Float overridden;
        try {
            AspectRatioModule casted = (AspectRatioModule) module;
            overridden = casted.applyAspectRatio(aspect);
        } catch (Throwable throwable) {
            FaultHandler.INSTANCE.handle(module, throwable);
            overridden = null;
        }
        return overridden != null ? overridden.floatValue() : aspect;
    }
}
