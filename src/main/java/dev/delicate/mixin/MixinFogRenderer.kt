/*
 * After the game's computeFogColor has run, an enabled Skybox module may replace the frame's fog
 * colour with its own.
 */
package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SkyboxModule
import dev.delicate.module.safeValue
import net.minecraft.client.Camera
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.fog.FogRenderer
import net.minecraft.util.ARGB
import org.joml.Vector4f
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(FogRenderer::class)
abstract class MixinFogRenderer {
    /** Skybox's fog colour (or its gradient's horizon) replaces the game's. */
    @Inject(method = ["computeFogColor"], at = [At("RETURN")], cancellable = true)
    private fun delicateFogColor(camera: Camera, partialTick: Float, level: ClientLevel, cir: CallbackInfoReturnable<Vector4f>) {
        // If there is no Skybox module, or it is disabled, the game's fog colour stays.
        val skybox = ModuleRegistry.findModuleByClass(SkyboxModule::class.java)?.takeIf { it.isEnabled } ?: return
        // The module gives a packed 32-bit ARGB int, which vector4fFromARGB32 unpacks into the
        // four-component vector the method returns. Null keeps the game's vector.
        skybox.safeValue { getFogColorArgb() }?.let { cir.returnValue = ARGB.vector4fFromARGB32(it) }
    }
}
