package dev.delicate.mixin;

import dev.delicate.DelicateMod;
import dev.delicate.module.ModuleRegistry;
import dev.delicate.module.modules.player.NoSlowModule;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SlimeBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SlimeBlock.class)
public abstract class MixinSlimeBlock {

    @Inject(method = "stepOn", at = @At("HEAD"), cancellable = true)
    private void hookStepOn(Level level, BlockPos pos, BlockState state, Entity entity, CallbackInfo ci) {
        if (entity != DelicateMod.INSTANCE.getMc().player) {
            return;
        }
        NoSlowModule module = ModuleRegistry.INSTANCE.findModuleByClass(NoSlowModule.class);
        if (module == null) {
            return;
        }
        NoSlowModule casted = module;

        if (casted.isEnabled() && casted.getSlime().getValue().booleanValue()) {
            ci.cancel();
        }
    }
}
