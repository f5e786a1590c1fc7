package dev.delicate.mixin.accessor;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientLevel.class)
public interface ClientLevelAccessor {
    /**
     * Lets code outside ClientLevel reach its prediction handler, for example to cast it to
     * BlockStatePredictionHandlerAccessor.
     */
    @Accessor("blockStatePredictionHandler")
    @NotNull BlockStatePredictionHandler getPredictionHandler();
}
