package dev.delicate.mixin;

import dev.delicate.DelicateMod;
import dev.delicate.module.ModuleRegistry;
import dev.delicate.module.modules.movement.JesusModule;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.PowderSnowBlock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// In Java: a static injector in a Kotlin companion object loads the companion's class from the mixin package,
// which Mixin refuses.
@Mixin(PowderSnowBlock.class)
public abstract class MixinPowderSnowBlock {
    @Inject(method = "canEntityWalkOnPowderSnow", at = @At("HEAD"), cancellable = true)
    private static void onCanWalk(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only the local player is affected. Other entities keep the vanilla result.
        if (entity != DelicateMod.INSTANCE.getMc().player) return;
        JesusModule module = ModuleRegistry.INSTANCE.findModuleByClass(JesusModule.class);
        boolean canWalk;
        try {
            canWalk = module != null && module.allowWalkingOnPowderSnow();
        } catch (Throwable error) {
            dev.delicate.module.FaultHandler.INSTANCE.handle(module, error);
            canWalk = false;
        }
        // The result is only ever forced to true, never to false.
        if (canWalk) cir.setReturnValue(true);
    }
}
