package dev.delicate.mixin

import dev.delicate.DelicateMod
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.movement.ElytraBoostModule
import dev.delicate.module.safeValue
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.ModifyArg

@Mixin(LivingEntity::class)
abstract class MixinLivingEntityElytra {
    /**
     * Lets ElytraBoostModule replace the [Vec3] that `travelFallFlying` passes to
     * `move` for the local player.
     */
    @ModifyArg(
        method = ["travelFallFlying"],
        at = At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V",
        ),
        index = 1,
    )
    /**
     * index = 1 selects the Vec3 argument of move; index 0 is the MoverType.
     */
    private fun hookElytraMovement(motion: Vec3): Vec3 {
        val player = DelicateMod.mc.player ?: return motion
        // The cast to Any is needed because the mixin class is not typed as LivingEntity. Every
        // other entity keeps vanilla motion.
        if ((this as Any) != player) return motion

        val mod = ModuleRegistry.findModuleByClass(ElytraBoostModule::class.java) ?: return motion
        if (!mod.isEnabled) return motion

        // If the module gives null, vanilla's motion is used unchanged.
        return mod.safeValue { onElytraMovement(player, motion) } ?: motion
    }
}
