package dev.delicate.mixin

import com.llamalad7.mixinextras.injector.ModifyExpressionValue
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.ViewClipModule
import dev.delicate.module.safeValue
import dev.delicate.render.ElytraPoseTracker
import net.minecraft.client.Camera
import net.minecraft.world.entity.player.Player
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.ModifyVariable
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(Camera::class)
abstract class MixinCamera {
    /** ViewClip's Distance: how far the third-person camera backs away. */
    @ModifyVariable(method = ["getMaxZoom"], at = At("HEAD"), argsOnly = true)
    private fun delicateDistance(maxZoom: Float): Float =
        ModuleRegistry.findModuleByClass(ViewClipModule::class.java)?.safeValue { thirdPersonDistance(maxZoom) } ?: maxZoom

    /** ViewClip's Clip: blocks in the way no longer pull the camera in. */
    @Inject(method = ["getMaxZoom"], at = [At("RETURN")], cancellable = true)
    private fun delicateClip(maxZoom: Float, cir: CallbackInfoReturnable<Float>) {
        // The argument was already replaced at HEAD by delicateDistance, so the return value here
        // was computed from ViewClip's distance.
        val viewClip = ModuleRegistry.findModuleByClass(ViewClipModule::class.java) ?: return
        // A null from safeValue keeps the distance the game clipped to.
        viewClip.safeValue { clippedDistance(cir.returnValue) }?.let { cir.returnValue = it }
    }

    /** The eyes of a player shown in the elytra pose sit at that pose's height. */
    @ModifyExpressionValue(method = ["setup"], at = [At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;lerp(FFF)F")])
    private fun delicateEyeHeight(eyeHeight: Float): Float {
        // Only a player camera entity is shifted. Any other entity, or none, keeps the lerped eye
        // height.
        val player = (this as Camera).entity() as? Player ?: return eyeHeight
        // The offset adds to the lerped height. For example, 1.5 with an offset of -1.0 gives 0.5.
        return eyeHeight + ElytraPoseTracker.getEyeHeightOffset(player, eyeHeight).toFloat()
    }
}
