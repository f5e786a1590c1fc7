package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.CapeModule
import dev.delicate.module.safeValue
import net.minecraft.client.renderer.entity.player.AvatarRenderer
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.world.entity.Avatar
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Hooks the game's player renderer, the class drawing player avatars.
 */
@Mixin(AvatarRenderer::class)
abstract class MixinAvatarRenderer {
    /** Cape dresses the player's render state in the chosen cape once the game has filled it. */
    @Inject(
        method = ["extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V"],
        at = [At("TAIL")],
    )
    /**
     * Injected at TAIL so the game's own state filling has already run and the cape values are
     * applied last.
     */
    private fun delicateCape(avatar: Avatar, state: AvatarRenderState, partialTick: Float, ci: CallbackInfo) {
        // Without a registered CapeModule the render state is left as the game filled it.
        val cape = ModuleRegistry.findModuleByClass(CapeModule::class.java) ?: return
        if (cape.isEnabled) cape.safeValue { applyCape(avatar, state) }
    }
}
