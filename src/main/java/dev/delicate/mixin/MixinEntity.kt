package dev.delicate.mixin

import dev.delicate.DelicateMod
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.faulted
import dev.delicate.module.modules.combat.AutoSpearModule
import dev.delicate.module.modules.combat.Hitboxes
import dev.delicate.module.modules.combat.VelocityModule
import dev.delicate.module.modules.player.NoSlowModule
import dev.delicate.module.modules.player.RotationLockModule
import dev.delicate.module.modules.render.FreeLookModule
import dev.delicate.module.modules.render.FreecamModule
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.Block
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.ModifyVariable
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(Entity::class)
abstract class MixinEntity {

    @Inject(method = ["getBlockBounciness"], at = [At("HEAD")], cancellable = true)
    private fun hookBlockBounciness(block: Block, cir: CallbackInfoReturnable<Double>) {
        val self = this as Entity
        if (self != DelicateMod.mc.player) return

        val noSlow: NoSlowModule? =
            ModuleRegistry.findModuleByClass(NoSlowModule::class.java)
        if (noSlow != null && faulted(noSlow) { shouldNoBounce() } == true) {
            cir.setReturnValue(0.0)
        }
    }

    @Inject(method = ["turn"], at = [At("HEAD")], cancellable = true)
    private fun hookChangeLookDirection(yr: Double, xr: Double, ci: CallbackInfo) {
        val self = this as Entity
        if (self != DelicateMod.mc.player) return

        val freecam: FreecamModule? = ModuleRegistry.findModuleByClass(FreecamModule::class.java)
        if (freecam != null && freecam.isEnabled && freecam.isActive) {
            faulted(freecam) { rotateCamera(yr, xr) } ?: return
            ci.cancel()
            return
        }

        val freeLook: FreeLookModule? =
            ModuleRegistry.findModuleByClass(FreeLookModule::class.java)
        if (freeLook != null && freeLook.isEnabled) {
            if (!freeLook.onlyPitch.value) {
                if (faulted(freeLook) { handleMouseDelta(yr, xr) } != null) ci.cancel()
            }
        }
    }

    @ModifyVariable(method = ["turn"], at = At("HEAD"), ordinal = 1, argsOnly = true)
    private fun hookTurnPitch(pitch: Double): Double {
        if (this as Entity != DelicateMod.mc.player) return pitch
        val freecam: FreecamModule? = ModuleRegistry.findModuleByClass(FreecamModule::class.java)
        if (freecam != null && freecam.isEnabled && freecam.isActive) {
            return pitch
        }
        val freeLook: FreeLookModule? = ModuleRegistry.findModuleByClass(FreeLookModule::class.java)
        if (freeLook != null && freeLook.isEnabled) {
            if (!freeLook.onlyPitch.value) return pitch
            if (faulted(freeLook) { handleMouseDelta(0.0, pitch) } != null) return 0.0
            return pitch
        }
        val lock: RotationLockModule? =
            ModuleRegistry.findModuleByClass(RotationLockModule::class.java)
        return if ((lock != null && faulted(lock) { isPitchLocked() } == true) || spearHoldsView()) 0.0 else pitch
    }

    @ModifyVariable(method = ["turn"], at = At("HEAD"), ordinal = 0, argsOnly = true)
    private fun hookTurnYaw(yaw: Double): Double {
        if (this as Entity != DelicateMod.mc.player) return yaw
        val freecam: FreecamModule? = ModuleRegistry.findModuleByClass(FreecamModule::class.java)
        if (freecam != null && freecam.isEnabled && freecam.isActive) {
            return yaw
        }
        val freeLook: FreeLookModule? = ModuleRegistry.findModuleByClass(FreeLookModule::class.java)
        if (freeLook != null && freeLook.isEnabled) return yaw

        val lock: RotationLockModule? =
            ModuleRegistry.findModuleByClass(RotationLockModule::class.java)
        return if ((lock != null && faulted(lock) { isYawLocked() } == true) || spearHoldsView()) 0.0 else yaw
    }

    private fun spearHoldsView(): Boolean {
        val spear: AutoSpearModule? = ModuleRegistry.findModuleByClass(AutoSpearModule::class.java)
        return spear != null && faulted(spear) { isChasing() } == true
    }

    @Inject(method = ["push(Lnet/minecraft/world/entity/Entity;)V"], at = [At("HEAD")], cancellable = true)
    private fun hookPushEntity(otherEntity: Entity, ci: CallbackInfo) {
        val localPlayer = DelicateMod.mc.player ?: return
        if ((this as Entity) != localPlayer && otherEntity != localPlayer) return
        val velocity: VelocityModule? = ModuleRegistry.findModuleByClass(VelocityModule::class.java)
        if (velocity != null && velocity.isEnabled && velocity.noEntityPush.value) ci.cancel()
    }

    @Inject(method = ["getPickRadius"], at = [At("HEAD")], cancellable = true)
    private fun onGetPickRadius(cir: CallbackInfoReturnable<Float>) {
        val expansion = Hitboxes.pickRadius(this as Entity)
        if (expansion > 0f) cir.setReturnValue(expansion)
    }
}
