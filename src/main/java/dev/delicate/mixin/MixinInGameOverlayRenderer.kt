package dev.delicate.mixin

import com.mojang.blaze3d.vertex.PoseStack
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.NoRenderModule
import net.minecraft.client.renderer.ScreenEffectRenderer
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.state.level.PlayerRenderState
import net.minecraft.client.renderer.texture.TextureAtlasSprite
import net.minecraft.resources.Identifier
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import kotlin.jvm.JvmStatic

@Mixin(ScreenEffectRenderer::class)
abstract class MixinInGameOverlayRenderer {
    /**
     * Floating totem item during pop animation (ScreenEffectRenderer.renderItemActivationAnimation).
     */
    @Inject(method = ["renderItemActivationAnimation"], at = [At("HEAD")], cancellable = true)
    private fun onRenderFloatingItem(
        playerState: PlayerRenderState,
        poseStack: PoseStack,
        tickDelta: Float,
        orderedRenderCommandQueue: SubmitNodeCollector,
        info: CallbackInfo,
    ) {
        // With no module found, the item activation animation draws as normal.
        val m = ModuleRegistry.findModuleByClass(NoRenderModule::class.java) ?: return
        if (m.isEnabled && m.totem.hideSetting) {
            info.cancel()
        }
    }

    companion object {
        @JvmStatic
        @Inject(method = ["submitFire"], at = [At("HEAD")], cancellable = true)
        private fun onFire(matrix: PoseStack, collector: SubmitNodeCollector, sprite: TextureAtlasSprite, info: CallbackInfo) {
            // Each overlay is skipped only while its own NoRender option is active; otherwise
            // vanilla draws it.
            val m = NoRenderModule.instance ?: return
            if (m.isActive(m.fire)) info.cancel()
        }

        @JvmStatic
        @Inject(method = ["submitWater"], at = [At("HEAD")], cancellable = true)
        private fun onWater(waterOverlay: PlayerRenderState.WaterOverlay, matrix: PoseStack, collector: SubmitNodeCollector, info: CallbackInfo) {
            val m = NoRenderModule.instance ?: return
            if (m.isActive(m.water)) info.cancel()
        }

        @JvmStatic
        @Inject(method = ["submitBlockSprite"], at = [At("HEAD")], cancellable = true)
        private fun onBlockSprite(
            sprite: Identifier,
            x: Float,
            y: Float,
            z: Float,
            opacity: Float,
            matrix: PoseStack,
            collector: SubmitNodeCollector,
            color: Int,
            info: CallbackInfo,
        ) {
            val m = NoRenderModule.instance ?: return
            if (m.isActive(m.blockOverlay)) info.cancel()
        }
    }
}
