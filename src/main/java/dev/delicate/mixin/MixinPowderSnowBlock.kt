/*
 * Lets the local player count as able to walk on powder snow when JesusModule's alwaysTrue()
 * returns true. For any other entity, or when the module is absent, returns something other than
 * true or throws, the vanilla check runs unchanged.
 */
package dev.delicate.mixin

import dev.delicate.DelicateMod
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.movement.JesusModule
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.PowderSnowBlock
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(PowderSnowBlock::class)
abstract class MixinPowderSnowBlock {
    private companion object {
        @Inject(method = ["canEntityWalkOnPowderSnow"], at = [At("HEAD")], cancellable = true)
        @JvmStatic
        private fun onCanWalk(entity: Entity, cir: CallbackInfoReturnable<Boolean>) {
            // The identity check keeps every other entity on vanilla behaviour.
            if (entity !== DelicateMod.mc.player) return
            val module = ModuleRegistry.findModuleByClass(JesusModule::class.java)
            val canWalk = module != null && try {
                (module as JesusModule).alwaysTrue() == true
            } catch (error: Throwable) {
                dev.delicate.module.FaultHandler.handle(module, error)
                false
            }
            // The hook only ever forces true; it never forces a false result.
            if (canWalk) cir.returnValue = true
        }
    }
}
