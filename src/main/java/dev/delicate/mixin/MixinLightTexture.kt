/*
 * After the lightmap's render state is extracted for a frame, an enabled Skybox module may change
 * that state in place.
 */
package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SkyboxModule
import dev.delicate.module.safeValue
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.LightTexture
import net.minecraft.client.renderer.state.LightmapRenderState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(LightTexture::class)
abstract class MixinLightTexture {
    /** Skybox's World Tint leans the frame's light colours toward its ambience colour. */
    @Inject(method = ["extractRenderState"], at = [At("TAIL")])
    private fun delicateWorldTint(level: ClientLevel, partialTick: Float, state: LightmapRenderState, ci: CallbackInfo) {
        // If there is no Skybox module, or it is disabled, the extracted light colours stay as the
        // game made them.
        val skybox = ModuleRegistry.findModuleByClass(SkyboxModule::class.java)?.takeIf { it.isEnabled } ?: return
        // The return value is unused. tintLightmap works on the state object the game has already
        // filled, and running at TAIL means the extraction has finished and will not overwrite its
        // changes.
        skybox.safeValue { tintLightmap(state) }
    }
}
