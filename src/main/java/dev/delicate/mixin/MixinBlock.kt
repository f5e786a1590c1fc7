/*
 * Forces block faces to render when x-ray is enabled and the block is on its list, bypassing
 * vanilla face culling. Blocks not on the list, or lookups that throw, fall through to vanilla's
 * decision.
 */
package dev.delicate.mixin

import dev.delicate.module.FaultHandler
import dev.delicate.module.modules.render.XRayModule
import net.minecraft.core.Direction
import net.minecraft.world.level.block.state.BlockState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(Block::class)
abstract class MixinBlock {
    companion object {
        /**
         * Forces faces of blocks listed by the x-ray module to render while it is enabled.
         */
        @Inject(method = ["shouldRenderFace"], at = [At("HEAD")], cancellable = true)
        @JvmStatic
        private fun onShouldRenderFace(
            state: BlockState,
            state1: BlockState,
            dir: Direction,
            cir: CallbackInfoReturnable<Boolean>,
        ) {
            val xRay = XRayModule.instance ?: return
            if (!xRay.isEnabled) return

            // Only the first block state's block is checked, and the neighbour state and direction
            // are ignored.
            val showingPaneOnlyState = try {
                val block = state.block
                xRay.isListedBlock(block)
            } catch (t: Throwable) {
                FaultHandler.handle(xRay, t)
                null
            }
            // Only a confirmed true forces rendering. A null from a failed lookup leaves culling
            // alone.
            if (showingPaneOnlyState == true) {
                cir.returnValue = true
            }
        }
    }
}
