/*
 * When the ItemPhysics module is enabled, it takes over drawing dropped items. It renders each
 * item with the renderer's own random source, and the game's submit is cancelled. If the module
 * throws, the error goes to FaultHandler and the game draws the item as usual.
 */
package dev.delicate.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.delicate.module.FaultHandler;
import dev.delicate.module.ModuleRegistry;
import dev.delicate.module.modules.render.ItemPhysicsModule;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.RandomSource;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntityRenderer.class)
public abstract class MixinItemEntityRenderer {
    /**
     * The renderer's own random source, which is reseeded for each item below.
     */
    @Shadow @Final private RandomSource random;

    /** ItemPhysics lays items down and tumbles falling ones in place of the game's bob and spin. */
    @Inject(
        method = "submit(Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void delicateItemPhysics(ItemEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        ItemPhysicsModule physics = ModuleRegistry.INSTANCE.findModuleByClass(ItemPhysicsModule.class);
        // If there is no module, or it is disabled, the game's bob and spin are drawn unchanged.
        if (physics == null || !physics.isEnabled()) return;
        try {
            // Seeding from the item's render state gives each item the same random sequence every
            // frame. Anything the module picks from it therefore repeats from frame to frame.
            random.setSeed(state.seed);
            physics.renderItem(state, poseStack, collector, random);
            // Cancel is reached only if renderItem returns normally. If it throws, this line is
            // skipped and the game's submit still draws the item.
            ci.cancel();
        } catch (Throwable t) {
            // The failure is reported against the module and swallowed here, not thrown on into
            // the rendering code.
            FaultHandler.INSTANCE.handle(physics, t);
        }
    }
}
