package dev.delicate.mixin.accessor;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only view into BossHealthOverlay, reached by casting the overlay to this interface.
 */
@Mixin(BossHealthOverlay.class)
public interface BossHealthOverlayAccessor {
    /**
     * The accessor reads the field itself, so changing the returned map changes the overlay's
     * state.
     */
    @Accessor("events")
    @NotNull Map<UUID, LerpingBossEvent> delicateEvents();
}
