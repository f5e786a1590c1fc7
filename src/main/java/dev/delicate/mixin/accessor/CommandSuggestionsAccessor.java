package dev.delicate.mixin.accessor;

import java.util.List;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the usage-hint layout so it can be drawn or measured from outside CommandSuggestions.
 */
@Mixin(CommandSuggestions.class)
public interface CommandSuggestionsAccessor {
    @Accessor("commandUsage")
    @NotNull List<FormattedCharSequence> delicateUsage();

    /**
     * Maps the field commandUsagePosition; despite the method name, no axis is implied by the code
     * here.
     */
    @Accessor("commandUsagePosition")
    int delicateUsageX();

    @Accessor("commandUsageWidth")
    int delicateUsageWidth();

    /**
     * Getter only; these accessors never write the suggestion state.
     */
    @Accessor("anchorToBottom")
    boolean delicateAnchorToBottom();

    @Accessor("screen")
    @NotNull Screen delicateScreen();
}
