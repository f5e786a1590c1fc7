package dev.delicate.mixin.accessor;

import java.util.BitSet;

import net.minecraft.client.gui.components.toasts.ToastManager;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ToastManager.class)
public interface ToastManagerAccessor {
    /**
     * Live BitSet of occupied toast slots; setting or clearing bits changes the manager's state.
     */
    @Accessor("occupiedSlots")
    @NotNull BitSet delicateOccupiedSlots();
}
