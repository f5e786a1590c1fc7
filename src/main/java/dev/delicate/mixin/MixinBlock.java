package dev.delicate.mixin;

import dev.delicate.module.FaultHandler;
import dev.delicate.module.modules.render.XRayModule;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// In Java: a static injector in a Kotlin companion object leaves a public Companion field, which Mixin refuses.
@Mixin(Block.class)
public abstract class MixinBlock {
    /**
     * Forces faces of blocks listed by the x-ray module to render while it is enabled.
     */
    @Inject(method = "shouldRenderFace", at = @At("HEAD"), cancellable = true)
    private static void onShouldRenderFace(BlockState state, BlockState state1, Direction dir, CallbackInfoReturnable<Boolean> cir) {
        // With no instance, or the module disabled, the game decides whether the face renders.
        XRayModule xRay = XRayModule.Companion.getInstance();
        if (xRay == null || !xRay.isEnabled()) return;
        Boolean showingPaneOnlyState;
        // A failing lookup goes to FaultHandler and counts as not listed, so the frame still
        // renders with the game's answer.
        try {
            showingPaneOnlyState = xRay.isListedBlock(state.getBlock());
        } catch (Throwable t) {
            FaultHandler.INSTANCE.handle(xRay, t);
            showingPaneOnlyState = null;
        }
        // Only a listed block forces the face on. Null or false leaves the game's result, so this
        // hook never hides a face.
        if (showingPaneOnlyState == Boolean.TRUE) {
            cir.setReturnValue(true);
        }
    }
}
