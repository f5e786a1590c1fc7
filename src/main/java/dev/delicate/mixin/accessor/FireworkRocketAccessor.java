package dev.delicate.mixin.accessor;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FireworkRocketEntity.class)
public interface FireworkRocketAccessor {
    /**
     * Marked nullable because the rocket may have no attached entity.
     */
    @Accessor("attachedToEntity")
    @Nullable LivingEntity getAttachedToEntity();

    /**
     * Read-only; no setter is generated for life.
     */
    @Accessor("life")
    int getLife();
}
