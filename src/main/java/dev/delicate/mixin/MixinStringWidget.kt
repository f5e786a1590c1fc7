/*
 * Routes StringWidget text through SkinRenderer.styleComponent. wrapMessage rewrites setMessage's
 * argument on entry. The six-argument constructor calls setMessage again once it finishes, so its
 * message gets the same styling. The two-argument constructor instead resets the widget width from
 * the font width of the stored message.
 */
package dev.delicate.mixin

import dev.delicate.ui.skin.SkinRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.StringWidget
import net.minecraft.network.chat.Component
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.ModifyVariable
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(StringWidget::class)
abstract class MixinStringWidget {
    @Inject(
        method = ["<init>(IIIILnet/minecraft/network/chat/Component;Lnet/minecraft/client/gui/Font;)V"],
        at = [At("TAIL")]
    )
    /**
     * Calling setMessage once construction ends passes the constructor's message through
     * wrapMessage.
     */
    private fun delicateFont(x: Int, y: Int, width: Int, height: Int, message: Component, font: Font, ci: CallbackInfo) {
        (this as StringWidget).setMessage(message)
    }

    @Inject(
        method = ["<init>(Lnet/minecraft/network/chat/Component;Lnet/minecraft/client/gui/Font;)V"],
        at = [At("TAIL")]
    )
    private fun fitWidth(message: Component, font: Font, ci: CallbackInfo) {
        val widget = this as StringWidget
        // The width is measured from the stored widget message rather than the argument, so it
        // follows whatever that field holds after construction.
        widget.width = font.width(widget.message.visualOrderText)
    }

    @ModifyVariable(
        method = ["setMessage"],
        at = At("HEAD"),
        argsOnly = true,
    )
    /**
     * With argsOnly set, this replaces setMessage's Component parameter, so every caller's message
     * is styled before the method body sees it.
     */
    private fun wrapMessage(message: Component): Component = SkinRenderer.styleComponent(message)
}
