/*
 * Once a SoundBufferLibrary has been constructed, its stored resource provider is swapped, through
 * the accessor, for the wrapper that SoundCache.wrapProvider builds around it. Later loads made
 * through that field go through the wrapper.
 */
package dev.delicate.mixin

import dev.delicate.mixin.accessor.SoundBufferLibraryAccessor
import dev.delicate.util.SoundCache
import net.minecraft.client.sounds.SoundBufferLibrary
import net.minecraft.server.packs.resources.ResourceProvider
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(SoundBufferLibrary::class)
abstract class MixinSoundBufferLibrary {
    @Inject(method = ["<init>"], at = [At("TAIL")])
    private fun readUserFiles(resourceManager: ResourceProvider, ci: CallbackInfo) {
        val accessor = this as SoundBufferLibraryAccessor
        // The stored field is wrapped rather than the constructor argument, so whatever the
        // constructor assigned is what ends up inside the wrapper.
        accessor.resourceManager = SoundCache.wrapProvider(accessor.resourceManager)
    }
}
