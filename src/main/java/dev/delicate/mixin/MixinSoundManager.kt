/*
 * Filters sounds at SoundManager's two entry points. For play, SoundEspModule is told about every
 * sound first. SoundBlocker's shouldMute and then CustomSoundsModule's shouldReplaceSound are
 * consulted next, and if either returns true the call ends with NOT_STARTED without vanilla
 * playing the sound. playDelayed consults only SoundBlocker. A module that throws is reported to
 * FaultHandler and counts as not muting.
 */
package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.misc.CustomSoundsModule
import dev.delicate.module.modules.misc.SoundBlocker
import dev.delicate.module.modules.render.SoundEspModule
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.client.sounds.SoundEngine
import net.minecraft.client.sounds.SoundManager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(SoundManager::class)
abstract class MixinSoundManager {
    @Inject(method = ["play"], at = [At("HEAD")], cancellable = true)
    private fun onPlay(instance: SoundInstance, cir: CallbackInfoReturnable<SoundEngine.PlayResult>) {
        // This call runs before the mute checks, so blocked or replaced sounds are still reported
        // to the ESP module.
        ModuleRegistry.findModuleByClass(SoundEspModule::class.java)?.let { module ->
            try {
                (module as SoundEspModule).onSound(instance)
            } catch (error: Throwable) {
                dev.delicate.module.FaultHandler.handle(module, error)
            }
        }
        val replaced =
            ModuleRegistry.findModuleByClass(SoundBlocker::class.java)?.let { module ->
                try {
                    (module as SoundBlocker).shouldMute(instance) == true
                } catch (error: Throwable) {
                    dev.delicate.module.FaultHandler.handle(module, error)
                    false
                }
            } ?: false
        // Short-circuiting means CustomSoundsModule is not asked when SoundBlocker has already
        // muted the sound.
        if (replaced || ModuleRegistry.findModuleByClass(CustomSoundsModule::class.java)?.let { module ->
                try {
                    (module as CustomSoundsModule).shouldReplaceSound(instance) == true
                } catch (error: Throwable) {
                    dev.delicate.module.FaultHandler.handle(module, error)
                    false
                }
            } ?: false) {
            // Setting the return value also cancels play, so the sound manager never hands this
            // sound to the engine.
            cir.returnValue = SoundEngine.PlayResult.NOT_STARTED
        }
    }

    @Inject(method = ["playDelayed"], at = [At("HEAD")], cancellable = true)
    private fun onPlayDelayed(instance: SoundInstance, delay: Int, ci: CallbackInfo) {
        val replaced =
            ModuleRegistry.findModuleByClass(SoundBlocker::class.java)?.let { module ->
                try {
                    (module as SoundBlocker).shouldMute(instance) == true
                } catch (error: Throwable) {
                    dev.delicate.module.FaultHandler.handle(module, error)
                    false
                }
            } ?: false
        // Delayed sounds are not shown to SoundEspModule or CustomSoundsModule here; only a
        // SoundBlocker mute stops them.
        if (replaced) ci.cancel()
    }
}
