/*
 * Lets SkyboxModule replace the sky. Before the End sky is drawn, it tries the synthwave, gradient
 * and nebula renderers on the End sky buffer, and cancels the vanilla End sky only when one of
 * them reports success. After vanilla fills the SkyRenderState, applySky overrides the skybox
 * type, colours, star brightness and dark disc from the module. Each override is skipped when its
 * getter returns null.
 */
package dev.delicate.mixin

import com.mojang.renderpearl.api.commands.RenderPass
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SkyboxModule
import dev.delicate.render.effect.GradientSky
import dev.delicate.render.effect.NebulaSkyRenderer
import dev.delicate.render.effect.SkyRendererAccess
import dev.delicate.render.effect.SynthwaveSky
import net.minecraft.client.Camera
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.SkyRenderer
import net.minecraft.client.renderer.state.level.SkyRenderState
import net.minecraft.util.ARGB
import net.minecraft.world.level.dimension.DimensionType
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(SkyRenderer::class)
abstract class MixinSkyRenderer {
    @Inject(method = ["renderEndSky"], at = [At("HEAD")], cancellable = true)
    private fun onRenderEndSky(pass: RenderPass, ci: CallbackInfo) {
        val module = ModuleRegistry.findModuleByClass(SkyboxModule::class.java) ?: return
        // Returns before fetching the buffer when no custom style is active.
        if (!module.isSynthwaveActive() && !module.isGradientActive() && !module.isTexturedSky()) return
        val buffer = SkyRendererAccess.getEndSkyBuffer(this) ?: return
        // Short-circuiting tries the active renderers in this order; a false result falls through
        // to the next active one, and the first true result wins.
        val handled = try {
            (module.isSynthwaveActive() && SynthwaveSky.render(buffer, pass)) ||
                (module.isGradientActive() && GradientSky.render(buffer, pass)) ||
                (module.isTexturedSky() && NebulaSkyRenderer.render(buffer, pass))
        } catch (error: Throwable) {
            dev.delicate.module.FaultHandler.handle(module, error)
            null
        }
        // A false result or a caught error (null) leaves the vanilla End sky to draw.
        if (handled == true) ci.cancel()
    }

    @Inject(method = ["extractRenderState"], at = [At("RETURN")])
    private fun onExtractRenderState(
        level: ClientLevel,
        partialTicks: Float,
        camera: Camera,
        state: SkyRenderState,
        ci: CallbackInfo,
    ) {
        val module = ModuleRegistry.findModuleByClass(SkyboxModule::class.java) ?: return
        // Unlike renderEndSky, this hook also requires the module to be enabled.
        if (!module.isEnabled) return
        try {
            applySky(module as SkyboxModule, state)
        } catch (error: Throwable) {
            dev.delicate.module.FaultHandler.handle(module, error)
        }
    }

    private fun applySky(module: SkyboxModule, state: SkyRenderState) {
        // Id 1 maps to OVERWORLD, ids 2, 4, 5, 6 and 7 map to END, and any other id, such as 3,
        // maps to NONE; a null id keeps vanilla's choice.
        module.getSkyboxId()?.let { id ->
            state.skybox = when (id) {
                1 -> DimensionType.Skybox.OVERWORLD
                2, 4, 5, 6, 7 -> DimensionType.Skybox.END
                else -> DimensionType.Skybox.NONE
            }
        }
        // The check runs after the override, so the colours are skipped whenever the final skybox
        // is END, whether the module or vanilla chose it.
        if (state.skybox != DimensionType.Skybox.END) {
            // The sky colour is built from the RGB24 bits, so alpha is dropped, while the horizon
            // colour keeps the full ARGB32 value.
            module.getSkyColorArgb()?.let { state.skyColor = ARGB.vector3fFromRGB24(it) }
            module.getHorizonColorArgb()?.let { state.sunriseAndSunsetColor = ARGB.vector4fFromARGB32(it) }
        }
        module.getStarAlpha()?.let { state.starBrightness = it }
        if (module.isTexturedSky()) NebulaSkyRenderer.updateTextures(module)
        // This can only turn the dark disc off; it never turns it on.
        if (!module.voidDisc.value) state.shouldRenderDarkDisc = false
    }
}
