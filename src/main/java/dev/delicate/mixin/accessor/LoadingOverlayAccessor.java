package dev.delicate.mixin.accessor;

import net.minecraft.client.gui.screens.LoadingOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LoadingOverlay.class)
public interface LoadingOverlayAccessor {
    /**
     * Read-only; returns the overlay's current progress value.
     */
    @Accessor("currentProgress")
    float delicateProgress();
}
