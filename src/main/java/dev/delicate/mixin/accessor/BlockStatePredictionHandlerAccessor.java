package dev.delicate.mixin.accessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin implements this on BlockStatePredictionHandler at load time, so a handler instance can be
 * cast to this interface.
 */
@Mixin(BlockStatePredictionHandler.class)
public interface BlockStatePredictionHandlerAccessor {
    /**
     * The wildcard value type lets callers read keys, size or removals but not insert typed
     * values.
     */
    @Accessor("serverVerifiedStates")
    @NotNull Long2ObjectOpenHashMap<?> getServerVerifiedStates();
}
