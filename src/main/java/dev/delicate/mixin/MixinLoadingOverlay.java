/*
 * Restyles the resource loading overlay through LoadingLogo. The logo texture is registered when
 * the overlay registers its own, before any frame draws it. Each frame then recolours the first
 * fill, replaces the logo blit and takes over the progress bar.
 */
package dev.delicate.mixin;

import dev.delicate.mixin.accessor.LoadingOverlayAccessor;
import dev.delicate.ui.loading.LoadingLogo;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.renderer.texture.TextureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The loading overlay in the mod's look: its logo is registered with the overlay's textures, the
 * background takes the mod's colour, and the logo and progress bar are [LoadingLogo]'s.
 */
@Mixin(LoadingOverlay.class)
public abstract class MixinLoadingOverlay {
    /**
     * Runs at TAIL, after the game's textures, so the logo is registered alongside them.
     */
    @Inject(method = "registerTextures", at = @At("TAIL"))
    private static void delicate$registerLogo(TextureManager manager, CallbackInfo ci) {
        LoadingLogo.INSTANCE.registerTexture(manager);
    }

    // The overlay's fade stays in the alpha byte; the colour is the mod's background.
    @ModifyArg(method = "extractRenderState", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V", ordinal = 0), index = 4)
    private int delicate$background(int color) {
        // index = 4 is fill's colour argument, and ordinal = 0 limits this to the first fill call
        // in extractRenderState. The game's alpha byte is kept, and the low 24 bits come from
        // LoadingLogo.getAlpha. For example, a game colour of 0x80FFFFFF and a value of 0x00123456
        // give 0x80123456.
        return (color & 0xFF000000) | (LoadingLogo.INSTANCE.getAlpha() & 0xFFFFFF);
    }

    /**
     * Replaces every matching blit call in extractRenderState. Position, UV and size arguments are
     * dropped, and LoadingLogo draws the logo with the game's colour argument.
     */
    @Redirect(method = "extractRenderState", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blit(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIIIIII)V"))
    private void delicate$drawLogo(GuiGraphicsExtractor graphics, com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline,
                                   net.minecraft.resources.Identifier texture, int x, int y, float u, float v, int width, int height,
                                   int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        LoadingLogo.INSTANCE.drawLogo(graphics, color);
    }

    @Inject(method = "drawProgressBar", at = @At("HEAD"), cancellable = true)
    private void delicate$drawProgress(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, float fade, CallbackInfo ci) {
        // The overlay's progress is read through the accessor, and the fade is passed on
        // unchanged. The x0 to y1 bounds the game supplies are not used.
        LoadingLogo.INSTANCE.drawProgress(graphics, ((LoadingOverlayAccessor) (Object) this).delicateProgress(), fade);
        // Cancelled after drawing, so the game's own bar is not drawn as well.
        ci.cancel();
    }
}
