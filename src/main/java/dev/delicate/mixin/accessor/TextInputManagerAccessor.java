package dev.delicate.mixin.accessor;

import com.mojang.blaze3d.platform.TextInputManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextInputManager.class)
public interface TextInputManagerAccessor {
    /**
     * Read-only flag from TextInputManager.
     */
    @Accessor("textInputEnabled")
    boolean delicateTextInputEnabled();
}
