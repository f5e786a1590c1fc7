package dev.delicate.mixin.accessor;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.prediction.PredictiveAction;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Shares destroyDelay with MultiPlayerGameModeAccessor; both interfaces act on the same field.
 */
@Mixin(MultiPlayerGameMode.class)
public interface InteractionManagerAccessor {
    @Accessor("destroyDelay")
    int getBlockBreakingCooldown();

    @Accessor("destroyDelay")
    void setBlockBreakingCooldown(int value);

    @Accessor("destroyBlockPos")
    @NotNull BlockPos getDestroyBlockPos();

    /**
     * Invoker calls the non-public startPrediction; arguments go through unchanged.
     */
    @Invoker("startPrediction")
    void invokeStartPrediction(@NotNull ClientLevel level, @NotNull PredictiveAction action);

    /**
     * Returns whatever performUseItemOn returns, passed back without change.
     */
    @Invoker("performUseItemOn")
    @NotNull InteractionResult invokePerformUseItemOn(@NotNull LocalPlayer player, @NotNull InteractionHand hand, @NotNull BlockHitResult hitResult);

    @Accessor("carriedIndex")
    int getCarriedIndex();

    /**
     * Changing carriedIndex alone does not send anything; syncCarriedItem runs
     * ensureHasSentCarriedItem.
     */
    @Accessor("carriedIndex")
    void setCarriedIndex(int value);

    @Invoker("ensureHasSentCarriedItem")
    void syncCarriedItem();
}
