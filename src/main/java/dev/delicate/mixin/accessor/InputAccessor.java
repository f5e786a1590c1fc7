package dev.delicate.mixin.accessor;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientInput.class)
public interface InputAccessor {
    /**
     * Getter and setter share one field name, so Mixin pairs them on moveVector.
     */
    @Accessor("moveVector")
    @NotNull Vec2 getMovementVector();

    /**
     * Replaces the vector reference itself rather than changing its components.
     */
    @Accessor("moveVector")
    void setMovementVector(@NotNull Vec2 value);
}
