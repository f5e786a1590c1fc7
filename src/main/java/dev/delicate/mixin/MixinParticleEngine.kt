package dev.delicate.mixin

import dev.delicate.module.modules.render.NoRenderModule
import dev.delicate.module.safeValue
import net.minecraft.client.particle.Particle
import net.minecraft.client.particle.ParticleEngine
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(ParticleEngine::class)
abstract class MixinParticleEngine {
    /** A particle NoRender hides never joins the live ones, so it is neither ticked nor drawn. */
    @Inject(method = ["add"], at = [At("HEAD")], cancellable = true)
    private fun delicateHideParticle(particle: Particle, ci: CallbackInfo) {
        val noRender = NoRenderModule.instance ?: return
        if (noRender.safeValue { shouldHideParticle(particle) } == true) ci.cancel()
    }
}
