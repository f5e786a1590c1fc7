/*
 * Lets the Animations module resize end crystals. After each PoseStack.scale call inside the
 * crystal's submit, a second uniform scale goes onto the same pose stack, so the two sizes
 * multiply.
 */
package dev.delicate.mixin

import com.mojang.blaze3d.vertex.PoseStack
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.AnimationsModule
import dev.delicate.module.safeValue
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.EndCrystalRenderer
import net.minecraft.client.renderer.entity.state.EndCrystalRenderState
import net.minecraft.client.renderer.state.level.CameraRenderState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(EndCrystalRenderer::class)
abstract class MixinEndCrystalRenderer {
    /** Animations' crystal scale, on top of the size the game draws the crystal at. */
    @Inject(
        method = ["submit(Lnet/minecraft/client/renderer/entity/state/EndCrystalRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V"],
        at = [At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;scale(FFF)V", shift = At.Shift.AFTER)],
    )
    private fun delicateCrystalScale(state: EndCrystalRenderState, poseStack: PoseStack, collector: SubmitNodeCollector, camera: CameraRenderState, ci: CallbackInfo) {
        // With no Animations module registered, the crystal keeps the size the game gave it.
        val animations = ModuleRegistry.findModuleByClass(AnimationsModule::class.java) ?: return
        // A null override leaves the pose as it is. Scales multiply, so a game scale of 2 followed
        // by an override of 1.5 gives the crystal 3 times its base size after that call.
        animations.safeValue { getCrystalScaleOverride(state) }?.let { poseStack.scale(it, it, it) }
    }
}
