package dev.delicate.mixin.accessor;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiPlayerGameMode.class)
public interface MultiPlayerGameModeAccessor {
    /**
     * Getter only for destroyProgress; destroyDelay has both a getter and a setter.
     */
    @Accessor("destroyProgress")
    float delicateDestroyProgress();

    @Accessor("destroyDelay")
    int delicateDestroyDelay();

    @Accessor("destroyDelay")
    void delicateSetDestroyDelay(int value);
}
