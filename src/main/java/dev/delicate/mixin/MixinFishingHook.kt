package dev.delicate.mixin

import dev.delicate.DelicateMod
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.faulted
import dev.delicate.module.modules.combat.VelocityModule
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.projectile.FishingHook
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(FishingHook::class)
abstract class MixinFishingHook {
    @Inject(method = ["pullEntity"], at = [At("HEAD")], cancellable = true)
    private fun hookPullEntity(entity: Entity, ci: CallbackInfo) {
        // Hook fishing-rod pulls
        if (entity != DelicateMod.mc.player) return

        val velocity: VelocityModule? = ModuleRegistry.findModuleByClass(VelocityModule::class.java)
        if (velocity != null && faulted(velocity) { isFishingPullBlocked() } == true) ci.cancel()
    }
}
