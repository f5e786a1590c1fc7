/*
 * Catches two GUI drawing calls at their start and offers each one to SkinRenderer. If
 * SkinRenderer reports that it drew the element, the game's own call is cancelled. Otherwise the
 * game draws as it normally would.
 */
package dev.delicate.mixin

import com.mojang.renderpearl.api.pipeline.RenderPipeline
import dev.delicate.ui.skin.SkinRenderer
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.resources.Identifier
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(GuiGraphicsExtractor::class)
abstract class MixinGuiGraphicsExtractor {
    /** The game's widget sprites (buttons, sliders, fields, tabs, tooltips, toasts) are drawn in the mod's skin. */
    @Inject(
        method = ["blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIIII)V"],
        at = [At("HEAD")],
        cancellable = true,
    )
    private fun delicateWidget(pipeline: RenderPipeline, sprite: Identifier, x: Int, y: Int, width: Int, height: Int, color: Int, ci: CallbackInfo) {
        // True means the skin already drew this sprite, so the game must not draw its own on top.
        // The pipeline argument is not forwarded.
        if (SkinRenderer.drawWidget(this as GuiGraphicsExtractor, sprite, x, y, width, height, color)) ci.cancel()
    }

    /** Menu backgrounds and the header and footer separators likewise. */
    @Inject(
        method = ["blit(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIII)V"],
        at = [At("HEAD")],
        cancellable = true,
    )
    private fun delicateBackground(
        pipeline: RenderPipeline, texture: Identifier, x: Int, y: Int, u: Float, v: Float,
        width: Int, height: Int, textureWidth: Int, textureHeight: Int, ci: CallbackInfo,
    ) {
        // Only the texture and the target rectangle are passed on. The UV and texture-size
        // arguments are ignored, so SkinRenderer covers the area on its own terms.
        if (SkinRenderer.drawBackground(this as GuiGraphicsExtractor, texture, x, y, width, height)) ci.cancel()
    }
}
