package dev.delicate.mixin;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import dev.delicate.command.CommandManager;
import dev.delicate.mixin.accessor.CommandSuggestionsAccessor;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CommandSuggestions.class)
public abstract class MixinCommandSuggestions {
    @Shadow @Final private EditBox input;
    @Shadow private CompletableFuture<Suggestions> pendingSuggestions;
    @Shadow private CommandSuggestions.SuggestionsList suggestions;
    @Shadow private boolean keepSuggestions;

    /**
     * In the chat box, text that starts with the command prefix completes through
     * CommandManager.complete (command names, module names, then their arguments) instead of the
     * game's own suggestions; Tab then writes them in as it does for any suggestion.
     */
    @Inject(method = "updateCommandInfo", at = @At("HEAD"), cancellable = true)
    private void delicateComplete(CallbackInfo ci) {
        CommandSuggestionsAccessor self = (CommandSuggestionsAccessor) this;
        String prefix = CommandManager.INSTANCE.getPrefix();
        // Only the text left of the cursor is completed. With prefix "." and the cursor after
        // ".tog" in ".toggle", ".tog" is completed.
        String typed = input.getValue().substring(0, input.getCursorPosition());
        // Outside the chat screen, or without the prefix, the game's own suggestions run.
        if (!(self.delicateScreen() instanceof ChatScreen) || !typed.startsWith(prefix)) return;
        // The game's list and usage hint for the previous text go, as they do for its own suggestions.
        if (!keepSuggestions) suggestions = null;
        self.delicateUsage().clear();
        // complete sees the text after the prefix, so its position counts from there.
        CommandManager.Completion completion = CommandManager.INSTANCE.complete(typed.substring(prefix.length()));
        // Adding the prefix length maps that position back onto the typed text. With prefix "."
        // and position 7 in "toggle ", suggestions start at 8 in ".toggle ".
        SuggestionsBuilder builder = new SuggestionsBuilder(typed, prefix.length() + completion.getPosition());
        for (String suggestion : completion.getSuggestions()) builder.suggest(suggestion);
        pendingSuggestions = builder.buildFuture();
        // Cancelling skips the game's own request, so only these suggestions stay pending.
        ci.cancel();
    }
}
