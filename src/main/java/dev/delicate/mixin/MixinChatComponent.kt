package dev.delicate.mixin

import dev.delicate.mixin.accessor.ChatComponentAccessor
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.misc.BetterChatModule
import dev.delicate.module.modules.misc.ChatFilter
import dev.delicate.module.modules.misc.PmSoundModule
import dev.delicate.module.safeCall
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.components.ChatComponent
import net.minecraft.network.chat.Component
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Unique
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.ModifyVariable
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * A chat line as it is added: PMSound hears it, BetterChat decorates it, and ChatFilter folds a repeat
 * of one of the newest lines into it, shown with the count; the added line is then ChatFilter's to fold into.
 */
@Mixin(ChatComponent::class)
abstract class MixinChatComponent {
    /**
     * Carries the undecorated message from the HEAD hook to the TAIL hook of the same addMessage
     * call.
     */
    @Unique
    private var delicateOriginal: Component? = null

    /**
     * Repeat count for that call. 1 means nothing was folded.
     */
    @Unique
    private var delicateCount = 1

    @ModifyVariable(method = ["addMessage(Lnet/minecraft/network/chat/Component;)V"], at = At("HEAD"), argsOnly = true)
    private fun onAddMessage(message: Component): Component {
        ModuleRegistry.findModuleByClass(PmSoundModule::class.java)?.let { safeCall(it) { onMessage(message) } }
        // BetterChat gets the raw message as both arguments. With no module or a null result, the
        // message shows as it came.
        var shown = ModuleRegistry.findModuleByClass(BetterChatModule::class.java)?.let { safeCall(it) { decorate(message, message) } } ?: message
        val lines = (this as Any as ChatComponentAccessor).delicateAllMessages()
        // With no ChatFilter or a null result, the count stays 1 and nothing is appended.
        val count = ModuleRegistry.findModuleByClass(ChatFilter::class.java)?.let { safeCall(it) { foldRepeat(message, lines) } } ?: 1
        // A count of 3 shows the decorated line followed by a grey " (x3)".
        if (count > 1) shown = Component.empty().append(shown).append(Component.literal(" (x$count)").withStyle(ChatFormatting.GRAY))
        // Set only after the count is known, so the TAIL hook records the shown line against the
        // original text and its count.
        delicateOriginal = message
        delicateCount = count
        return shown
    }

    @Inject(method = ["addMessage(Lnet/minecraft/network/chat/Component;)V"], at = [At("TAIL")])
    private fun onMessageAdded(shown: Component, ci: CallbackInfo) {
        // Runs only after HEAD stored a message. It is cleared at once so a later call never
        // reuses it.
        val original = delicateOriginal ?: return
        delicateOriginal = null
        val filter = ModuleRegistry.findModuleByClass(ChatFilter::class.java) ?: return
        // recordLine gets what was displayed, then the undecorated original, then the count.
        safeCall(filter) { recordLine(shown, original, delicateCount) }
        // A folded repeat took an earlier line out, so the shown lines are rebuilt without it.
        if (safeCall(filter) { consumeFoldedFlag() } == true) (this as Any as ChatComponentAccessor).delicateRefreshTrimmed()
    }
}
