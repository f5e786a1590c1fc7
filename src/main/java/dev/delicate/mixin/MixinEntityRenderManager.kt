package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.faulted
import dev.delicate.module.modules.combat.AutoCrystal
import dev.delicate.module.modules.render.KillEffectsModule
import dev.delicate.module.modules.render.NoRenderModule
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.client.renderer.entity.EntityRenderDispatcher
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(EntityRenderDispatcher::class)
abstract class MixinEntityRenderManager {

    @Inject(method = ["shouldRender"], at = [At("HEAD")], cancellable = true)
    private fun <E : Entity> onShouldRender(
        entity: E, frustum: Frustum,
        camX: Double, camY: Double, camZ: Double,
        partialTick: Float,
        cir: CallbackInfoReturnable<Boolean>
    ) {
        if (NoRenderModule.instance?.let { faulted(it) { shouldHideEntity(entity) } } == true) {
            cir.setReturnValue(false)
        }
        if (KillEffectsModule.instanceOrNull?.let { faulted(it) { shouldKill(entity) } } == true) {
            cir.setReturnValue(false)
        }
        if (entity is EndCrystal && ModuleRegistry.findModuleByClass(AutoCrystal::class.java)
                ?.let { faulted(it) { isPendingExplosion(entity) } } == true
        ) {
            cir.setReturnValue(false)
        }
    }
}
