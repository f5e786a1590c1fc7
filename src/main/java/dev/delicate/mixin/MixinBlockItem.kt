/*
 * Lets the no-glitch module hold back block placement for the local player. When it does,
 * vanilla's place logic is skipped and success is reported instead.
 */
package dev.delicate.mixin

import dev.delicate.module.FaultHandler
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.world.NoGlitchBlocks
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionResult
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.context.BlockPlaceContext
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(BlockItem::class)
abstract class MixinBlockItem {
    @Inject(method = ["place"], at = [At("HEAD")], cancellable = true)
    private fun onPlace(
        context: BlockPlaceContext,
        ret: CallbackInfoReturnable<InteractionResult>,
    ) {
        // Placements by any other player, or with no player, are left untouched.
        if (context.player !is LocalPlayer) return
        // A missing module, a false answer or a thrown exception all collapse to false, so vanilla
        // placement runs.
        val handled = ModuleRegistry.findModuleByClass(NoGlitchBlocks::class.java)?.let { noGlitchBlocks ->
            try {
                noGlitchBlocks.shouldHoldPlacement() == true
            } catch (t: Throwable) {
                FaultHandler.handle(noGlitchBlocks, t)
                null
            }
        } ?: false
        if (handled) {
            // Setting the result at the head skips vanilla placement entirely, while callers still
            // see SUCCESS.
            ret.returnValue = InteractionResult.SUCCESS
        }
    }
}
