package dev.delicate.mixin.accessor;

import net.minecraft.client.renderer.Rect2i;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The target is named by string; $ marks the nested SuggestionsList class.
 */
@Mixin(targets = "net.minecraft.client.gui.components.CommandSuggestions$SuggestionsList")
public interface SuggestionsListAccessor {
    @Accessor("rect")
    @NotNull Rect2i delicateRect();

    /**
     * offset and current are plain int fields read without any range check.
     */
    @Accessor("offset")
    int delicateOffset();

    @Accessor("current")
    int delicateCurrent();
}
