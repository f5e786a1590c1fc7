package dev.delicate.mixin.accessor;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    /**
     * This is the live message list, so edits here leave the displayed lines stale until
     * refreshed.
     */
    @Accessor("allMessages")
    @NotNull List<GuiMessage> delicateAllMessages();

    /**
     * Call after changing the list from delicateAllMessages so the trimmed lines are rebuilt from
     * it.
     */
    @Invoker("refreshTrimmedMessages")
    void delicateRefreshTrimmed();
}
