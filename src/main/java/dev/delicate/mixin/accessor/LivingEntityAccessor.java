package dev.delicate.mixin.accessor;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    /**
     * The setter shares the noJumpDelay field with the getter above it.
     */
    @Accessor("noJumpDelay")
    int getJumpingCooldown();

    @Accessor("noJumpDelay")
    void setJumpingCooldown(int value);

    @Accessor("attackStrengthTicker")
    int delicateAttackStrengthTicker();

    /**
     * Returns the Vec3 result of updateFallFlyingMovement for the given movement.
     */
    @Invoker("updateFallFlyingMovement")
    @NotNull Vec3 invokeUpdateFallFlyingMovement(@NotNull Vec3 movement);
}
