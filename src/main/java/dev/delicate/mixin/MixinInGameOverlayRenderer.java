/*
 * Lets the NoRender module suppress four screen overlays: the floating item of the totem
 * animation, the fire overlay, the water overlay and the block sprite overlay. Each hook runs at
 * HEAD and cancels the whole call, so nothing of that overlay is submitted that frame.
 */
package dev.delicate.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.delicate.module.ModuleRegistry;
import dev.delicate.module.modules.render.NoRenderModule;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// In Java: static injectors in a Kotlin companion object leave a public Companion field, which Mixin refuses.
@Mixin(ScreenEffectRenderer.class)
public abstract class MixinInGameOverlayRenderer {
    /**
     * Floating totem item during pop animation (ScreenEffectRenderer.renderItemActivationAnimation).
     */
    @Inject(method = "renderItemActivationAnimation", at = @At("HEAD"), cancellable = true)
    private void onRenderFloatingItem(PlayerRenderState playerState, PoseStack poseStack, float tickDelta,
                                      SubmitNodeCollector orderedRenderCommandQueue, CallbackInfo info) {
        // This instance hook finds the module through the registry. The static hooks below use the
        // module's companion instance.
        NoRenderModule m = ModuleRegistry.INSTANCE.findModuleByClass(NoRenderModule.class);
        if (m == null) return;
        // Both the module and its Totem setting must be on. If either is off, the animation draws.
        if (m.isEnabled() && m.getTotem().getValue()) {
            info.cancel();
        }
    }

    @Inject(method = "submitFire", at = @At("HEAD"), cancellable = true)
    private static void onFire(PoseStack matrix, SubmitNodeCollector collector, TextureAtlasSprite sprite, CallbackInfo info) {
        // The hook is static, so Mixin calls it without an instance. If the companion instance is
        // null, the game draws the overlay.
        NoRenderModule m = NoRenderModule.Companion.getInstance();
        // isActive is given the Fire setting and decides whether the fire overlay is dropped. True
        // cancels it.
        if (m != null && m.isActive(m.getFire())) info.cancel();
    }

    @Inject(method = "submitWater", at = @At("HEAD"), cancellable = true)
    private static void onWater(PlayerRenderState.WaterOverlay waterOverlay, PoseStack matrix, SubmitNodeCollector collector, CallbackInfo info) {
        NoRenderModule m = NoRenderModule.Companion.getInstance();
        // The same check, using the Water setting, for the water overlay.
        if (m != null && m.isActive(m.getWater())) info.cancel();
    }

    @Inject(method = "submitBlockSprite", at = @At("HEAD"), cancellable = true)
    private static void onBlockSprite(Identifier sprite, float x, float y, float z, float opacity, PoseStack matrix,
                                      SubmitNodeCollector collector, int color, CallbackInfo info) {
        NoRenderModule m = NoRenderModule.Companion.getInstance();
        // The same check, using the Block Overlay setting, for the block sprite.
        if (m != null && m.isActive(m.getBlockOverlay())) info.cancel();
    }
}
