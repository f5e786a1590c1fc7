package dev.delicate.mixin

import dev.delicate.DelicateMod
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.movement.JesusModule
import dev.delicate.module.safeValue
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.material.FluidState
import net.minecraft.world.phys.shapes.VoxelShape
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(LivingEntity::class)
abstract class MixinLivingEntityFluid {
    /**
     * Lets JesusModule make a fluid standable for the local player when vanilla says it is not.
     */
    @Inject(method = ["canStandOnFluid"], at = [At("RETURN")], cancellable = true)
    private fun onCanStandOnFluid(state: FluidState, cir: CallbackInfoReturnable<Boolean>) {
        // Only ever turns false into true, so a fluid that vanilla already allows standing on is
        // never affected.
        if (cir.returnValue) return
        // Applies to the local player only.
        if ((this as Any) != DelicateMod.mc.player) return
        val jesus = ModuleRegistry.findModuleByClass(JesusModule::class.java) ?: return
        if (jesus.safeValue { isWalkableFluid(state) } == true) {
            cir.returnValue = true
        }
    }

    /**
     * Replaces an empty liquid collision shape with JesusModule's shape while it is enabled.
     */
    @Inject(method = ["getLiquidCollisionShape"], at = [At("RETURN")], cancellable = true)
    private fun onLiquidShape(cir: CallbackInfoReturnable<VoxelShape>) {
        if ((this as Any) != DelicateMod.mc.player) return
        val jesus = ModuleRegistry.findModuleByClass(JesusModule::class.java) ?: return
        // Only an empty vanilla shape is replaced, and a non-empty one is kept. Unlike
        // canStandOnFluid, this ignores isWalkableFluid and applies to any fluid while the module
        // is enabled.
        if (jesus.isEnabled && cir.returnValue.isEmpty) {
            cir.returnValue = jesus.getSurfaceShape()
        }
    }
}
