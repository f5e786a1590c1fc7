/*
 * Overrides the field-of-view modifier after vanilla computes it, but only for the client's own
 * player while elytra flying.
 */
package dev.delicate.mixin

import dev.delicate.render.ElytraPoseTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.util.Mth
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(AbstractClientPlayer::class)
abstract class MixinAbstractClientPlayer {
    @Inject(method = ["getFieldOfViewModifier"], at = [At("RETURN")], cancellable = true)
    private fun onFovModifier(requireZoom: Boolean, fovScale: Float, cir: CallbackInfoReturnable<Float>) {
        val player = this as AbstractClientPlayer
        // Other client-side players also pass through this method, so they are skipped.
        if (player != Minecraft.getInstance().player) return
        if (!ElytraPoseTracker.isElytraFlying(player)) return

        // fovScale blends linearly from 1.0 to 1.15, so 0 gives 1.0, 0.5 gives 1.075 and 1 gives
        // 1.15.
        cir.returnValue = Mth.lerp(fovScale, 1.0f, 1.15f)
    }
}
